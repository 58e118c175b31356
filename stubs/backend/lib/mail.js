// Stand-in for the mail service: each mail becomes one JSON file in outbox/, nothing is sent.
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const outbox = path.join(__dirname, '..', 'outbox');

function send({ to, subject, text, html, attachments }) {
  fs.mkdirSync(outbox, { recursive: true });
  const name = `${Date.now()}-${crypto.randomBytes(4).toString('hex')}.json`;
  const file = path.join(outbox, name);
  fs.writeFileSync(file, JSON.stringify({ to, subject, text, html, attachments }, null, 2));
  return file;
}

// A user's mail address: the e-mail, else a username that is one.
const emailOf = user => user && (user.get('email') || (String(user.get('username')).includes('@') ? user.get('username') : null));

module.exports = { send, emailOf };
