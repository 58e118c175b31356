// Stand-in for the app's servers: Parse Server (/parse), event API (/eventapi) and realtime tree
// (/rtdb) on 127.0.0.1:1337, an S3-compatible server (s3rver) on 127.0.0.1:4569.
const http = require('http');
const path = require('path');
const { Readable } = require('stream');
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(__dirname, 'data', 'logs');
const express = require('express');
const { ParseServer } = require('parse-server');
const S3rver = require('s3rver');
const rtdb = require('./rtdb');
const mail = require('./lib/mail');

const HOST = '127.0.0.1';
const PORT = 1337;
const S3_PORT = 4569;
const BUCKET = 'bcp-army-lists';

// Decodes an aws-chunked (STREAMING-AWS4-HMAC-SHA256-PAYLOAD) body: "hexsize;chunk-signature=..\r\ndata\r\n".
function decodeChunked(buf) {
  const out = [];
  let i = 0;
  while (i < buf.length) {
    const eol = buf.indexOf('\r\n', i);
    if (eol < 0) break;
    const size = parseInt(buf.toString('latin1', i, eol).split(';')[0], 16);
    if (!size) break;
    out.push(buf.subarray(eol + 2, eol + 2 + size));
    i = eol + 2 + size + 2;
  }
  return Buffer.concat(out);
}

// Signatures are not checked: the Authorization header is dropped so s3rver serves the request.
function s3Handler(s3) {
  const handle = s3.callback();
  return (req, res) => {
    delete req.headers.authorization;
    if (!/^STREAMING-/.test(req.headers['x-amz-content-sha256'] || '')) return handle(req, res);
    const parts = [];
    req.on('data', c => parts.push(c));
    req.on('end', () => {
      const body = decodeChunked(Buffer.concat(parts));
      const decoded = Readable.from([body]);
      const headers = { ...req.headers, 'content-length': String(body.length), 'x-amz-content-sha256': 'UNSIGNED-PAYLOAD' };
      const enc = (headers['content-encoding'] || '').split(',').map(s => s.trim()).filter(s => s && s !== 'aws-chunked');
      if (enc.length) headers['content-encoding'] = enc.join(','); else delete headers['content-encoding'];
      delete headers['x-amz-decoded-content-length'];
      Object.assign(decoded, {
        headers, method: req.method, url: req.url, socket: req.socket, connection: req.socket,
        httpVersion: req.httpVersion, httpVersionMajor: req.httpVersionMajor, httpVersionMinor: req.httpVersionMinor,
      });
      handle(decoded, res);
    });
  };
}

async function main() {
  const data = path.join(__dirname, 'data');
  const s3 = new S3rver({ directory: path.join(data, 's3'), configureBuckets: [{ name: BUCKET }], silent: true });
  await s3.configureBuckets();
  await new Promise((resolve, reject) => http.createServer(s3Handler(s3)).listen(S3_PORT, HOST, resolve).on('error', reject));

  const parse = new ParseServer({
    appId: 'toapp-local',
    clientKey: 'toapp-client-key',
    masterKey: 'toapp-master-key',
    databaseURI: 'postgres://parse:parse@127.0.0.1:5432/parsedb',
    serverURL: `http://${HOST}:${PORT}/parse`,
    publicServerURL: `http://${HOST}:${PORT}/parse`,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    allowClientClassCreation: true,
    // The app looks other users up by username and e-mail (the username is the e-mail).
    enforcePrivateUsers: false,
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false, // else the default protection of email is merged back in
    appName: 'toapp',
    emailAdapter: { sendMail: ({ to, subject, text }) => mail.send({ to, subject, text }) },
    logLevels: { cloudFunctionSuccess: 'silent' }, // results (e.g. kept passwords) stay out of the logs
  });
  await parse.start();

  const app = express();
  app.use('/parse', parse.app);
  app.use('/eventapi', require('./eventapi'));
  app.get('/rtdb/*path', (req, res) => {
    const p = req.path.replace(/^\/rtdb\/?/, '').replace(/\.json$/, '');
    res.json(rtdb.get(decodeURIComponent(p)));
  });
  app.listen(PORT, HOST, () => console.log(`backend stand-in on http://${HOST}:${PORT} (S3 on ${S3_PORT})`));
}

process.on('SIGTERM', () => process.exit(0));
process.on('SIGINT', () => process.exit(0));
main().catch(e => { console.error(e); process.exit(1); });
