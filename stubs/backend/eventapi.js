// Stand-in for the event API: POST /{dev|prod}/{name} with the x-api-key header; tournament work in
// lib/tournament.js, Stripe-like payment accounts kept in the Parse class BCPStripeAccount (nothing is charged).
const crypto = require('crypto');
const express = require('express');
const T = require('./lib/tournament');

const API_KEY = 'toapp-event-api-key';
const M = { useMasterKey: true };
const TOKEN_SECRET = crypto.randomBytes(32); // signs the scorecard web tokens of this run

const router = express.Router();
router.use(express.json({ type: () => true, limit: '5mb' }));

const b64url = v => Buffer.from(typeof v === 'string' ? v : JSON.stringify(v)).toString('base64url');
function webToken(payload) {
  const head = `${b64url({ alg: 'HS256', typ: 'JWT' })}.${b64url(payload)}`;
  return `${head}.${crypto.createHmac('sha256', TOKEN_SECRET).update(head).digest('base64url')}`;
}

async function generateWebToken(b) {
  const [cls, id] = b.teamPairingId ? ['TeamPairing', b.teamPairingId] : ['Pairing', b.pairingId];
  const row = await new Parse.Query(cls).include('event').get(id || '', M).catch(() => null);
  if (!row) throw new T.Fail('Pairing not found.', 404);
  const now = Math.floor(Date.now() / 1000);
  return webToken({
    [b.teamPairingId ? 'teamPairingId' : 'pairingId']: id, eventId: row.get('event') ? row.get('event').get('eventId') : null,
    userId: b.userId || null, isTO: !!b.isTO, useGSD: !!b.useGSD, iat: now, exp: now + 3600,
  });
}

async function scorecards(b) {
  const query = new Parse.Query('Scorecard').limit(1000);
  if (b.gameSystemId) query.equalTo('gameSystem', Parse.Object.fromJSON({ className: 'BCPGameSystem', objectId: b.gameSystemId }));
  if (b.isDefault === false) query.notEqualTo('isDefault', true);
  if (b.isDefault === true) query.equalTo('isDefault', true);
  if (b.public != null) query.equalTo('public', !!b.public);
  return (await query.find(M)).map(s => ({
    objectId: s.id, name: s.get('name') || '', pairingType: s.get('type') || '', gameSystemId: s.get('gameSystem') ? s.get('gameSystem').id : '',
  }));
}

// The account record of a Stripe account id; made on first use for an id some BankAccount row holds.
async function stripeAccount(accountId) {
  const found = await new Parse.Query('BCPStripeAccount').equalTo('accountId', accountId || '').first(M);
  if (found) return found;
  const bank = await new Parse.Query('BankAccount').equalTo('token', accountId || '').first(M);
  if (!bank) throw new T.Fail(`No such account: ${accountId}`, 404);
  return new Parse.Object('BCPStripeAccount', { accountId, type: 'express', country: 'US', currency: 'usd' }).save(null, M);
}

function accountMap(a) {
  const bank = a.get('last4') ? [{
    id: a.get('bankToken'), object: 'bank_account', last4: a.get('last4'), routing_number: a.get('routingNumber') || '',
    country: a.get('country'), currency: a.get('currency'),
  }] : [];
  return {
    id: a.get('accountId'), object: 'account', type: a.get('type'), country: a.get('country'), default_currency: a.get('currency'),
    charges_enabled: bank.length > 0, payouts_enabled: bank.length > 0,
    external_accounts: { object: 'list', data: bank },
    requirements: { currently_due: bank.length ? [] : ['external_account'], eventually_due: [], past_due: [] },
  };
}

// Bank tokens of the Stripe stand-in: btok_<country>_<routing>_<last4>_<hex>.
async function updateStripeAccount(b) {
  const m = /^btok_([A-Z]{2})_([0-9]*)_([0-9]{1,4})_([0-9a-f]+)$/.exec(b.bankAccountToken || '');
  if (!m) throw new T.Fail('Invalid bank account token.');
  const account = await stripeAccount(b.accountToken);
  await account.save({ bankToken: b.bankAccountToken, country: m[1], routingNumber: m[2], last4: m[3] }, M);
  return account.get('accountId');
}

async function accountLink(req, type) {
  const bank = await new Parse.Query('BankAccount').get(req.body.bankAccountId || '', M).catch(() => null);
  if (!bank) throw new T.Fail('Bank account not found.', 404);
  return `${req.protocol}://${req.get('host')}${req.baseUrl}/stripe-onboarding/${bank.id}?type=${type}`;
}

const routes = {
  generateLambdaPairings: (b, req) => T.generatePairings(b.eventId, Number(req.query.round)),
  endLambdaTournament: b => T.endEvent(b.eventId),
  makeTopCut: b => T.makeTopCut(b.eventId, b.cutOptions || {}),
  updateFirebasePlacings: b => T.updatePlacings(b.eventId),
  resetLambdaRound: (b, req) => T.resetRound(b.eventId, Number(req.query.round)),
  addLatePlayer: b => T.addLateUnit(b.playerId, false),
  addLateTeamPlayer: b => T.addLateUnit(b.teamPlayerId, true),
  deleteEvent: b => T.deleteEvent(b.eventId),
  calculateTeamScore: b => T.calculateTeamScore(b.eventId, b.pairingId),
  submitTeamGameScore: b => T.submitTeamGameScore(b.pairingId, b.gameData),
  updateSoftScores: b => T.updatePlacings(b.eventId),
  getStripeAccount: async b => accountMap(await stripeAccount(b.accountToken)),
  updateStripeAccount,
  requestStripeExpressLink: (b, req) => accountLink(req, 'express'),
  requestStripeCustomLink: (b, req) => accountLink(req, 'custom'),
  'generate-web-token': generateWebToken,
  'pairings-html': b => T.pairingsHtml(b.eventId, b.round, false),
  'pairing-slips-html': b => T.pairingsHtml(b.eventId, b.round, true),
  'get-scorecards': scorecards,
};

router.post('/:stage/:name', async (req, res) => {
  if (req.get('x-api-key') !== API_KEY) return res.status(403).json({ error: 'Forbidden' });
  const route = ['dev', 'prod'].includes(req.params.stage) && Object.hasOwn(routes, req.params.name) && routes[req.params.name];
  if (!route) return res.status(404).json({ error: `No route ${req.params.stage}/${req.params.name}.` });
  try {
    res.json(await route(req.body || {}, req));
  } catch (e) {
    if (!e.status) console.error(`eventapi ${req.params.name}: ${e.stack || e.message}`);
    res.status(e.status || 500).json({ error: e.message });
  }
});

// The account page the links open; its button returns to ".../stripe-account", where the app's web view stops.
router.get('/stripe-onboarding/:id', async (req, res) => {
  const bank = await new Parse.Query('BankAccount').get(req.params.id, M).catch(() => null);
  if (!bank) return res.status(404).type('html').send('<p>Account not found.</p>');
  const account = accountMap(await stripeAccount(bank.get('token')).catch(() => new Parse.Object('BCPStripeAccount')));
  const bankLine = account.external_accounts && account.external_accounts.data[0];
  res.type('html').send(`<html><body><h3>Payment account ${account.id || ''} (${req.query.type === 'custom' ? 'custom' : 'express'})</h3>`
    + `<p>Bank account: ${bankLine ? `****${bankLine.last4}` : 'none'}</p><p>Charges enabled: ${account.charges_enabled ? 'yes' : 'no'}</p>`
    + `<a href='${req.baseUrl}/stripe-account?account=${encodeURIComponent(account.id || '')}'>Done</a></body></html>`);
});
router.get('/stripe-account', (req, res) => res.type('html').send('<p>Account details saved. You can return to the app.</p>'));

module.exports = router;
