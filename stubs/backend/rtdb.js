// Stand-in for the realtime database: an in-memory JSON tree, persisted to data/rtdb.json.
const fs = require('fs');
const path = require('path');

const file = path.join(__dirname, 'data', 'rtdb.json');
let root = fs.existsSync(file) ? JSON.parse(fs.readFileSync(file, 'utf8')) : null;
let pending = false;

const parts = p => String(p || '').split('/').filter(Boolean);
const clone = v => (v === undefined ? null : JSON.parse(JSON.stringify(v)));

function persist() {
  if (pending) return;
  pending = true;
  setImmediate(flush);
}

function flush() {
  pending = false;
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file + '.tmp', JSON.stringify(root));
  fs.renameSync(file + '.tmp', file);
}

function get(p) {
  let node = root;
  for (const k of parts(p)) {
    if (node === null || typeof node !== 'object' || !(k in node)) return null;
    node = node[k];
  }
  return clone(node);
}

// Writes value at path; null/undefined removes the node and prunes emptied parents.
function put(keys, value) {
  value = clone(value);
  if (value !== null && typeof value === 'object' && !Object.keys(value).length) value = null;
  if (!keys.length) { root = value; return; }
  if (root === null || typeof root !== 'object') root = {};
  const trail = [root];
  let node = root;
  for (const k of keys.slice(0, -1)) {
    if (node[k] === null || typeof node[k] !== 'object') node[k] = {};
    node = node[k];
    trail.push(node);
  }
  if (value === null) delete node[keys[keys.length - 1]];
  else node[keys[keys.length - 1]] = value;
  for (let i = trail.length - 1; i > 0 && !Object.keys(trail[i]).length; i--) delete trail[i - 1][keys[i - 1]];
  if (!Object.keys(root).length) root = null;
}

function set(p, value) { put(parts(p), value); persist(); }

function update(p, obj) {
  for (const [k, v] of Object.entries(obj || {})) put(parts(p).concat(parts(k)), v);
  persist();
}

function remove(p) { set(p, null); }

process.on('exit', () => { if (pending) flush(); });

module.exports = { get, set, update, remove };
