#!/bin/bash
# Starts the backend stand-in (PostgreSQL, then server.js in the background), seeds it, waits for health.
set -e
cd "$(dirname "$0")"
HEALTH=http://127.0.0.1:1337/parse/health

if [ -f backend.pid ] && kill -0 "$(cat backend.pid)" 2>/dev/null && curl -sf "$HEALTH" >/dev/null; then
  echo "backend already running (pid $(cat backend.pid))"
  exit 0
fi

# PostgreSQL: newest installed major version, cluster "main"
PGVER=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg() { (cd / && runuser -u postgres -- "$@"); }
if ! pg_lsclusters -h | awk -v v="$PGVER" '$1 == v && $2 == "main" { f = 1 } END { exit !f }'; then
  pg_createcluster "$PGVER" main >/dev/null
fi
if ! pg_lsclusters -h | awk -v v="$PGVER" '$1 == v && $2 == "main" && $4 ~ /^online/ { f = 1 } END { exit !f }'; then
  pg_ctlcluster "$PGVER" main start
fi
for i in $(seq 1 100); do pg_isready -q -h 127.0.0.1 && break; sleep 0.1; done
if [ "$(pg psql -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" != 1 ]; then
  pg psql -qc "CREATE ROLE parse LOGIN PASSWORD 'parse'"
fi
if [ "$(pg psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'parsedb'")" != 1 ]; then
  pg createdb -O parse parsedb
fi

[ -d node_modules ] || npm ci --no-audit --no-fund

nohup node server.js > backend.log 2>&1 &
echo $! > backend.pid
for i in $(seq 1 600); do
  curl -sf "$HEALTH" >/dev/null && break
  if ! kill -0 "$(cat backend.pid)" 2>/dev/null; then tail -30 backend.log; rm -f backend.pid; exit 1; fi
  sleep 0.1
done
curl -sf "$HEALTH" >/dev/null || { tail -30 backend.log; exit 1; }
node seed.js
echo "backend running (pid $(cat backend.pid))"
