#!/bin/bash
# Stops the backend stand-in's node program (PostgreSQL keeps running).
cd "$(dirname "$0")"
[ -f backend.pid ] || exit 0
PID=$(cat backend.pid)
if kill "$PID" 2>/dev/null; then
  for i in $(seq 1 100); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
fi
rm -f backend.pid
