// Stand-in for the app's Cloud Code: accounts, players, shop, league, refunds and mail.
const crypto = require('crypto');
const mail = require('../lib/mail');
require('./tournament.js');

const M = { useMasterKey: true };
const HOST = 'http://127.0.0.1';

function fail(message) {
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, message);
}

const { emailOf } = mail;
const fullName = user => (user ? [user.get('firstName'), user.get('lastName')].filter(Boolean).join(' ') : '');

// An Event by its eventId column or, failing that, by its objectId.
async function findEvent(eventId) {
  const q = () => new Parse.Query('Event').include(['location', 'gameSystem', 'gameStore']);
  const event = (await q().equalTo('eventId', eventId).first(M)) || (await q().equalTo('objectId', eventId).first(M));
  if (!event) fail('Event not found.');
  return event;
}

const { isOrganizer } = require('../lib/tournament');

// The user for an e-mail (lower-cased username), created inactive with a random password when new.
async function inactiveUser(email, firstName, lastName) {
  const username = email ? email.toLowerCase() : crypto.randomUUID();
  const existing = await new Parse.Query(Parse.User).equalTo('username', username).first(M);
  if (existing) return existing;
  const password = crypto.randomBytes(18).toString('base64url');
  const user = new Parse.User({ username, password, firstName, lastName, active: false });
  if (email) user.set('email', username);
  await user.save(null, M);
  await new Parse.Object('BCPUserPassword', { user, password }).save(null, M);
  return user;
}

// Clients may not change the account's points or subscription; only the master key does.
Parse.Cloud.beforeSave(Parse.User, req => {
  if (req.master) return;
  for (const key of ['storePoints', 'subscribed']) {
    if (req.object.dirtyKeys().includes(key)) fail(`${key} cannot be changed.`);
  }
});

// A new event gets the url of its public page (the app shares /event/{url} and lists only events
// that have one) and is shown online until deleted; searchString (lower-cased name) is what the
// public event search matches.
Parse.Cloud.beforeSave('Event', req => {
  if (req.object.isNew() && req.object.get('showOnline') === undefined) req.object.set('showOnline', true);
  if (req.object.get('name') != null) req.object.set('searchString', String(req.object.get('name')).toLowerCase());
  if (req.object.get('url')) return;
  const slug = String(req.object.get('name') || 'event').toLowerCase().replace(/[^a-z0-9]+/g, '-').replace(/^-|-$/g, '');
  req.object.set('url', `${slug || 'event'}-${crypto.randomBytes(3).toString('hex')}`);
});

// An empty $in matches nothing (as the app expects: a user without stores has no store events),
// but parse-server's PostgreSQL adapter reads it as "IS NULL"; such a clause is made to match nothing.
function emptyInMatchesNothing(where) {
  for (const op of ['$or', '$and']) (where[op] || []).forEach(emptyInMatchesNothing);
  for (const [key, value] of Object.entries(where)) {
    if (key !== 'objectId' && value && Array.isArray(value.$in) && value.$in.length === 0) {
      delete where[key];
      where.objectId = { $in: [] }; // objectId is never null, so this clause matches no row
    }
  }
}
Parse.Cloud.beforeFind('Event', req => {
  const json = req.query.toJSON();
  emptyInMatchesNothing(json.where || {});
  return Parse.Query.fromJSON('Event', json);
});

// The app finds a faction's masters with equalTo on the array column superFactions (array contains
// the value); parse-server's PostgreSQL adapter fails on that, so it is asked as containsAll.
Parse.Cloud.beforeFind('BCPSubFaction', req => {
  const json = req.query.toJSON();
  const where = json.where || {};
  if (typeof where.superFactions === 'string') where.superFactions = { $all: [where.superFactions] };
  return Parse.Query.fromJSON('BCPSubFaction', json);
});

Parse.Cloud.define('createInactiveUser', async req => {
  const { email, firstName, lastName } = req.params;
  if (!email || !firstName || !lastName) fail('Null Parameters');
  return inactiveUser(email, firstName, lastName);
});

Parse.Cloud.define('getPasswordForUser', async req => {
  const user = await new Parse.Query(Parse.User).get(req.params.userId, M).catch(() => fail('User not found.'));
  if (user.get('active')) fail('This account is already active.');
  const row = await new Parse.Query('BCPUserPassword').equalTo('user', user).first(M);
  if (!row) fail('No password is kept for this account.');
  return { password: row.get('password') };
});

Parse.Cloud.define('sendPasswordResetEmail', async req => {
  if (!req.params.email) fail('An e-mail address is required.');
  await Parse.User.requestPasswordReset(req.params.email.toLowerCase());
  return 'Password reset email sent.';
});

Parse.Cloud.define('savePlayerInfoForEvent', async req => {
  const p = req.params;
  const event = await findEvent(p.eventId);
  let player = null;
  if (p.playerId) {
    player = await new Parse.Query('Player').equalTo('playerId', p.playerId).include('user').first(M);
    if (!player) fail('Player not found.');
  }
  let user = player && player.get('user');
  const email = p.email && p.email.includes('@') ? p.email.toLowerCase() : null;
  if (email && (!user || user.get('username') !== email)) user = await inactiveUser(email, p.firstName, p.lastName);
  if (!user) user = await inactiveUser(null, p.firstName, p.lastName);
  if (!player) player = await new Parse.Query('Player').equalTo('event', event).equalTo('user', user).first(M);
  if (!player) player = new Parse.Object('Player', { playerId: crypto.randomUUID(), dropped: false });

  if (p.firstName != null) user.set('firstName', p.firstName);
  if (p.lastName != null) user.set('lastName', p.lastName);
  if (p.systemId != null && p.systemIdKey) user.set(p.systemIdKey.replace(/ /g, '_'), p.systemId);
  await user.save(null, M);

  player.set({ event, user });
  if (p.armyName) {
    const searchName = p.armyName.toLowerCase();
    const armies = () => new Parse.Query('Army').equalTo('searchName', searchName);
    let army = (await armies().equalTo('gameType', event.get('gameType')).first(M)) || (await armies().first(M));
    if (!army) army = await new Parse.Object('Army', { name: p.armyName, searchName, gameType: event.get('gameType') }).save(null, M);
    player.set('army', army);
  }
  if (p.teamName) {
    const searchName = p.teamName.toLowerCase();
    let team = await new Parse.Query('Team').equalTo('searchName', searchName).first(M);
    if (!team) team = new Parse.Object('Team', { name: p.teamName, searchName });
    team.addUnique('users', user);
    player.set('team', await team.save(null, M));
  } else if (p.noTeam) {
    player.unset('team');
  }
  if (p.notCheckedIn != null) player.set('checkedIn', !p.notCheckedIn);
  if (p.dropped != null) player.set('dropped', !!p.dropped);
  if (p.password && p.password.salt && p.password.hash) player.set({ passwordSalt: p.password.salt, passwordHash: p.password.hash });
  if (p.systemId != null) player.set('systemId', p.systemId);
  await player.save(null, M);

  return new Parse.Query('Player')
    .include(['user', 'army', 'team', 'event', 'event.location', 'event.gameSystem', 'event.gameStore'])
    .get(player.id, M);
});

Parse.Cloud.define('purchaseProduct', async req => {
  const { productIdentifier, userId } = req.params;
  if (!req.user || req.user.id !== userId) fail('You can only purchase for your own account.');
  const product = await new Parse.Query('BCPProduct').equalTo('productIdentifier', productIdentifier).include('shop').first(M);
  if (!product) fail('Product not found.');
  const user = await new Parse.Query(Parse.User).get(userId, M);
  const cost = product.get('pointsCost') || 0;
  if ((user.get('storePoints') || 0) < cost) fail('You do not have enough points to purchase this.');
  const monthStart = new Date();
  monthStart.setDate(1);
  monthStart.setHours(0, 0, 0, 0);
  const bought = await new Parse.Query('BCPProductReceipt').equalTo('user', user).equalTo('product', product)
    .greaterThanOrEqualTo('createdAt', monthStart).first(M);
  if (bought) fail('You can only purchase one of this item each month.');

  user.increment('storePoints', -cost);
  await user.save(null, M);
  // Only the buyer can read a receipt, so the shop's monthly-limit check sees only their own.
  const receipt = new Parse.Object('BCPProductReceipt', { product, shop: product.get('shop'), user, email: emailOf(user) });
  receipt.setACL(new Parse.ACL(user));
  await receipt.save(null, M);
  sendProductReceipt(receipt, product, user);
  return receipt.id;
});

function sendProductReceipt(receipt, product, user) {
  const to = receipt.get('email') || emailOf(user);
  if (!to) return false;
  mail.send({
    to,
    subject: `Your receipt: ${product.get('name')}`,
    text: `Receipt ${receipt.id}\nProduct: ${product.get('name')}\nPoints: ${product.get('pointsCost') || 0}\nDate: ${receipt.createdAt.toISOString()}\n`,
  });
  return true;
}

Parse.Cloud.define('sendTransactionReceipt', async req => {
  const id = req.params.transactionId;
  const tx = await new Parse.Query('Transaction').include(['player.user', 'player.event', 'event']).get(id, M).catch(() => null);
  if (tx) {
    const player = tx.get('player');
    const user = player && player.get('user');
    const event = tx.get('event') || (player && player.get('event'));
    const to = tx.get('email') || emailOf(user);
    if (!to) fail('No e-mail address for this transaction.');
    const amount = ((tx.get('amount') || 0) / 100).toFixed(2);
    mail.send({
      to,
      subject: `Your receipt${event ? ' for ' + event.get('name') : ''}`,
      text: `Order ${tx.get('orderId') || tx.id}\nPlayer: ${fullName(user)}\nAmount: ${amount} ${tx.get('currency') || ''}\nStatus: ${tx.get('status') || ''}\n`,
    });
    return 'Receipt sent.';
  }
  const receipt = await new Parse.Query('BCPProductReceipt').include(['product', 'user']).get(id, M).catch(() => fail('Transaction not found.'));
  if (!sendProductReceipt(receipt, receipt.get('product'), receipt.get('user'))) fail('No e-mail address for this receipt.');
  return 'Receipt sent.';
});

Parse.Cloud.define('refundTransaction', async req => {
  const tx = await new Parse.Query('Transaction').get(req.params.transactionId, M).catch(() => fail('Transaction not found.'));
  if (!req.user || !tx.get('owner') || tx.get('owner').id !== req.user.id) fail('Only the organizer who received this payment can refund it.');
  const amount = Math.round(Number(req.params.amount));
  const paid = tx.get('amount') || 0;
  const refunded = tx.get('amountRefunded') || 0;
  if (!(amount > 0) || refunded + amount > paid) fail('The refund must be more than 0 and at most the amount paid.');
  tx.add('refunds', { amount, date: new Date().toISOString() });
  tx.set('amountRefunded', refunded + amount);
  tx.set('status', refunded + amount >= paid ? 'refunded' : 'partially refunded');
  await tx.save(null, M);
  return tx.get('status');
});

Parse.Cloud.define('submitToLeague', async req => {
  if (!req.user) fail('You must be logged in.');
  const event = await new Parse.Query('Event').include('gameSystem').get(req.params.eventId, M).catch(() => fail('Event not found.'));
  const token = await new Parse.Query('BCPLeagueToken').include(['league', 'league.gameSystem']).get(req.params.tokenId, M)
    .catch(() => fail('Token not found.'));
  const league = token.get('league');
  if (!token.get('user') || token.get('user').id !== req.user.id) fail('This token belongs to another user.');
  if (token.get('status') !== 'active') fail('This token is not active.');
  if (!event.get('ended')) fail('The event has not ended yet.');
  const eventSystem = event.get('gameSystem');
  const leagueSystem = league && league.get('gameSystem');
  if (!eventSystem || !leagueSystem || eventSystem.get('code') !== leagueSystem.get('code')) fail('Game System of token does not match event');

  token.set({ status: 'used', valid: false, event, submittedAt: new Date() });
  await token.save(null, M);
  await new Parse.Object('BCPLeagueSubmission', { league, token, event, user: req.user }).save(null, M);
  return 'Submitted';
});

Parse.Cloud.define('verifySubscription', async req => {
  const sub = await new Parse.Query('BCPSubscription').get(req.params.subscriptionId, M).catch(() => fail('Subscription not found.'));
  sub.set('valid', false);
  await sub.save(null, M);
  return 'not subscribed';
});

const csvCell = v => (/[",\n]/.test(String(v)) ? `"${String(v).replace(/"/g, '""')}"` : String(v));

Parse.Cloud.define('exportEventRoster', async req => {
  if (!req.params.email) fail('An e-mail address is required.');
  const event = await findEvent(req.params.eventId);
  if (!req.master && !isOrganizer(req.user, event)) fail('Only the event organizers can export the roster.');
  const players = await new Parse.Query('Player').equalTo('event', event).include(['user', 'army', 'team']).limit(10000).find(M);
  const rows = [['First Name', 'Last Name', 'Email', 'Faction', 'Team', 'Checked In', 'Dropped']];
  for (const pl of players) {
    const user = pl.get('user');
    rows.push([user ? user.get('firstName') || '' : '', user ? user.get('lastName') || '' : '', emailOf(user) || '',
      pl.get('army') ? pl.get('army').get('name') : '', pl.get('team') ? pl.get('team').get('name') : '',
      pl.get('checkedIn') ? 'yes' : 'no', pl.get('dropped') ? 'yes' : 'no']);
  }
  mail.send({
    to: req.params.email,
    subject: `Roster for ${event.get('name')}`,
    text: `The roster of ${event.get('name')} (${players.length} players) is attached.`,
    attachments: [{ filename: 'roster.csv', contentType: 'text/csv', content: rows.map(r => r.map(csvCell).join(',')).join('\n') + '\n' }],
  });
  return 'Roster sent.';
});

Parse.Cloud.define('sendPairingsEmailForEvent', async req => {
  const event = await findEvent(req.params.eventId);
  const round = event.get('currentRound') || 1;
  const players = await new Parse.Query('Player').equalTo('event', event).include('user').limit(10000).find(M);
  const byId = new Map();
  for (const pl of players) byId.set(pl.id, pl).set(pl.get('playerId'), pl);
  const name = pl => (pl ? fullName(pl.get('user')) : '');
  const lines = []; // [player, text]
  const pairings = await new Parse.Query('Pairing').equalTo('event', event).equalTo('round', round).limit(10000).find(M);
  for (const pr of pairings) {
    const a = pr.get('player1') && byId.get(pr.get('player1').id);
    const b = pr.get('player2') && byId.get(pr.get('player2').id);
    const table = pr.get('table');
    if (a) lines.push([a, b ? `Table ${table}: you play ${name(b)}.` : 'You have a bye this round.']);
    if (b) lines.push([b, `Table ${table}: you play ${name(a)}.`]);
  }
  const seated = await new Parse.Query('BCPSeatedPairing').equalTo('event', event).equalTo('round', round).limit(10000).find(M);
  for (const sp of seated) {
    const seats = sp.get('players') || [];
    for (const s of seats) {
      const others = seats.filter(o => o !== s).map(o => o.playerName).join(', ');
      lines.push([byId.get(s.playerId), `Table ${sp.get('table')}, seat ${s.seat}${others ? ', with ' + others : ''}.`]);
    }
  }
  let sent = 0;
  for (const [pl, text] of lines) {
    const to = pl && emailOf(pl.get('user'));
    if (!to) continue;
    mail.send({ to, subject: `${event.get('name')}: round ${round} pairings`, text: `Round ${round} of ${event.get('name')}.\n${text}\n` });
    sent++;
  }
  return `Sent ${sent} pairing e-mails.`;
});

Parse.Cloud.define('sendListUploadEmail', async req => {
  const player = await new Parse.Query('Player').equalTo('playerId', req.params.playerId).include(['user', 'event']).first(M);
  if (!player) fail('Player not found.');
  const to = emailOf(player.get('user'));
  if (!to) fail('This player has no e-mail address.');
  const event = player.get('event');
  mail.send({
    to,
    subject: `Please upload your list${event ? ' for ' + event.get('name') : ''}`,
    text: `Hi ${fullName(player.get('user'))},\nthe organizer asks you to upload your army list${event ? ' for ' + event.get('name') : ''} in the app.\n`,
  });
  return player;
});

Parse.Cloud.define('sendWERUploadRequest', async req => {
  const event = await findEvent(req.params.eventId);
  const to = req.params.email || emailOf(event.get('owner') && await event.get('owner').fetch(M));
  if (!to) fail('An e-mail address is required.');
  const link = `${HOST}:4569/bcp-army-lists/wer/${event.get('eventId')}.xml`;
  mail.send({
    to,
    subject: `WER file for ${event.get('name')}`,
    text: `Please upload the WER file of ${event.get('name')} (HTTP PUT) to:\n${link}\n`,
  });
  return 'WER upload request sent.';
});
