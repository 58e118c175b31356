// Stand-in for the tournament service: game records, Swiss and top-cut pairings, placings, round reset,
// team and seated (board-game) rounds, kept in Parse and mirrored into the realtime tree (rtdb.js).
const crypto = require('crypto');
const rtdb = require('../rtdb');

const M = { useMasterKey: true };
const BULK = { useMasterKey: true, context: { bulk: true } }; // rows the service mirrors itself; triggers skip them
const LIMIT = 10000;
const WORD = ['LOSS', 'TIE', 'WIN'];

class Fail extends Error {
  constructor(message, status = 400) { super(message); this.status = status; }
}

const q = cls => new Parse.Query(cls).limit(LIMIT);
const uuid = () => crypto.randomUUID();
const get = (o, k) => (o ? (typeof o.get === 'function' ? o.get(k) : o[k]) : undefined);
const num = (o, k) => Number(get(o, k)) || 0;
const sum = (list, f) => list.reduce((s, x) => s + f(x), 0);

function shuffle(list) {
  const a = [...list];
  for (let i = a.length - 1; i > 0; i--) {
    const j = crypto.randomInt(i + 1);
    [a[i], a[j]] = [a[j], a[i]];
  }
  return a;
}

// Serialises the work on one event (keyed by the Event objectId).
const locks = new Map();
function withLock(key, fn) {
  const run = (locks.get(key) || Promise.resolve()).then(fn, fn);
  const tail = run.catch(() => {});
  locks.set(key, tail);
  tail.then(() => { if (locks.get(key) === tail) locks.delete(key); });
  return run;
}

const isOrganizer = (user, event) => !!user && ((event.get('owner') && event.get('owner').id === user.id)
  || (event.get('tournamentOrganizers') || []).some(u => u && u.id === user.id));

// An Event by its eventId column or by its objectId.
async function findEvent(id) {
  if (!id) throw new Fail('An event id is required.');
  const base = () => q('Event').include('gameSystem');
  const event = (await base().equalTo('eventId', id).first(M)) || (await base().equalTo('objectId', id).first(M));
  if (!event) throw new Fail('Event not found.', 404);
  return event;
}

// Runs fn(event) under the event's lock, with the event read afresh inside it.
async function locked(eventId, fn) {
  const event = await findEvent(eventId);
  return withLock(event.id, async () => fn(await findEvent(event.id)));
}

const treeKey = event => event.get('eventId') || event.id;
const keyCache = new Map(); // Event objectId -> eventId column
async function eventKey(pointer) {
  if (!keyCache.has(pointer.id)) {
    const event = await q('Event').get(pointer.id, M).catch(() => null);
    if (!event) return null;
    keyCache.set(pointer.id, treeKey(event));
  }
  return keyCache.get(pointer.id);
}

// Everything the records, pairings and placings of one event are made from.
async function load(event) {
  const team = !!event.get('teamEvent');
  const seated = !!event.get('boardGameEvent');
  const [players, teams, pairings, teamPairings, tables] = await Promise.all([
    q('Player').equalTo('event', event).include(['user', 'army', 'team', 'armyListObject']).find(M),
    team ? q('TeamPlayer').equalTo('event', event).find(M) : [],
    q('Pairing').equalTo('event', event).include(['player1Game', 'player2Game']).find(M),
    team ? q('TeamPairing').equalTo('event', event).include(['player1Game', 'player2Game']).find(M) : [],
    seated ? q('BCPSeatedPairing').equalTo('event', event).find(M) : [],
  ]);
  const byId = new Map([...players, ...teams].map(u => [u.id, u]));
  return { event, team, seated, players, teams, pairings, teamPairings, tables, byId };
}

const unitsOf = (d, forTeams) => (forTeams ? d.teams : d.players);
const active = u => !!u.get('checkedIn') && !u.get('dropped');
function fullName(u) {
  if (u.className === 'TeamPlayer') return u.get('name') || '';
  const user = u.get('user');
  return [get(user, 'firstName'), get(user, 'lastName')].filter(Boolean).join(' ');
}

// Matches as {round, table, done, row, sides: [{id, game}]}; a bye has one side.
function matchesOf(d, forTeams) {
  if (d.seated && !forTeams) {
    return d.tables.map(t => ({
      round: t.get('round'), table: t.get('table'), done: !!t.get('isDone'), row: t,
      sides: (t.get('players') || []).map(s => ({ id: s.playerId, game: s })),
    }));
  }
  const [a, b] = forTeams ? ['teamPlayer1', 'teamPlayer2'] : ['player1', 'player2'];
  return (forTeams ? d.teamPairings : d.pairings).map(p => ({
    round: p.get('round'), table: p.get('table'), done: !!p.get('isDone'), row: p,
    sides: [[p.get(a), p.get('player1Game')], [p.get(b), p.get('player2Game')]].filter(([u]) => u).map(([u, game]) => ({ id: u.id, game })),
  }));
}

const GAME_SUMS = { battlePoints: 'gamePoints', marginOfVictory: 'marginOfVictory', WHArmyPoints: 'WHArmyPoints', WHControlPoints: 'WHControlPoints' };
const STAT_KEYS = ['wins', 'losses', 'ties', 'swissPoints', 'mfSwissPoints', 'battlePoints', 'marginOfVictory', 'WHArmyPoints',
  'WHControlPoints', 'strengthOfSchedule', 'battlePointsSoS', 'mfStrengthOfSchedule', 'ITCPoints', 'itcBonusPoints', 'softScores', 'Overall'];

// Soft-score total of a unit (value x multiplier of the event's score) and the part that counts overall.
function softScores(event, unit) {
  const defs = new Map((event.get('softScores') || []).map(s => [s.id, s]));
  let all = 0;
  let overall = 0;
  for (const entry of unit.get('softScores') || []) {
    const def = defs.get(entry.id);
    if (!def) continue;
    const multiplier = Number.parseInt(def.multiplier, 10);
    const value = (Number(entry.value) || 0) * (Number.isFinite(multiplier) ? multiplier : 1);
    all += value;
    if (def.overall) overall += value;
  }
  return { all, overall };
}

// Records of the units from the done matches of rounds from..to.
function stats(event, units, matches, from = 1, to = Infinity) {
  const s = new Map(units.map(u => [u.id, {
    wins: 0, losses: 0, ties: 0, swissPoints: 0, mfSwissPoints: 0, battlePoints: 0, marginOfVictory: 0,
    WHArmyPoints: 0, WHControlPoints: 0, itcBonusPoints: 0, games: [], opponents: [],
  }]));
  for (const m of matches) {
    if (!m.done || m.round < from || m.round > to) continue;
    for (const side of m.sides) {
      const st = s.get(side.id);
      if (!st || !side.game) continue;
      const g = side.game;
      const r = num(g, 'gameResult');
      st.games.push({ round: m.round, game: g, result: r, points: num(g, 'gamePoints') });
      if (r === 2) st.wins++;
      else if (r === 1) st.ties++;
      else st.losses++;
      st.swissPoints += r;
      st.mfSwissPoints += r === 2 ? 3 : r;
      for (const [k, gk] of Object.entries(GAME_SUMS)) st[k] += num(g, gk);
      st.itcBonusPoints += num(g, 'ITCTertiary1Result') + num(g, 'ITCTertiary2Result') + num(g, 'ITCTertiary3Result');
      st.opponents.push(...m.sides.filter(o => o !== side).map(o => o.id));
    }
  }
  const itc = event.get('eventType') === 1;
  for (const u of units) {
    const st = s.get(u.id);
    const opp = st.opponents.map(id => s.get(id)).filter(Boolean);
    st.strengthOfSchedule = sum(opp, o => o.wins);
    st.battlePointsSoS = sum(opp, o => o.battlePoints);
    st.mfStrengthOfSchedule = sum(opp, o => o.mfSwissPoints);
    st.ITCPoints = itc ? st.battlePoints : 0;
    const soft = softScores(event, u);
    st.softScores = soft.all;
    st.Overall = st.battlePoints + soft.overall;
  }
  return s;
}

// A metric value: a record figure, else the sum of that Game key over the games.
const value = (st, key) => (key in st ? st[key] : sum(st.games, g => num(g.game, key)));

const camel = name => String(name || '').split(/[^A-Za-z0-9]+/).filter(Boolean)
  .map((w, i) => (i ? w[0].toUpperCase() : w[0].toLowerCase()) + w.slice(1)).join('');
const DEFAULT_METRICS = [{ key: 'wins', name: 'Wins' }, { key: 'battlePoints', name: 'Battle Points' },
  { key: 'strengthOfSchedule', name: 'Strength of Schedule' }];

function metrics(event, column) {
  const on = (event.get(column) || []).filter(m => m && m.isOn && (m.key || m.name))
    .map(m => ({ key: m.key || camel(m.name), name: m.name || m.key }));
  if (on.length) return on;
  if (column === 'pairingMetrics' && !event.get('pairByBattlePoints')) return DEFAULT_METRICS.filter(m => m.key !== 'battlePoints');
  return DEFAULT_METRICS;
}

// Units sorted by criteria [[statsMap, keys], ...], highest first; objectId breaks the last tie.
function rankBy(units, criteria) {
  return [...units].sort((a, b) => {
    for (const [st, keys] of criteria) {
      for (const k of keys) {
        const diff = value(st.get(b.id), k) - value(st.get(a.id), k);
        if (diff) return diff;
      }
    }
    return a.id < b.id ? -1 : a.id > b.id ? 1 : 0;
  });
}

// Pairs the ordered ids without rematches where possible (depth-first with a step budget), else greedily.
function pairUp(order, played) {
  const met = (a, b) => played.has(`${a.id}|${b.id}`);
  let budget = 20000;
  const rec = rest => {
    if (!rest.length) return [];
    const [a, ...others] = rest;
    for (let i = 0; i < others.length; i++) {
      if (met(a, others[i])) continue;
      if (--budget < 0) return null;
      const tail = rec(others.filter((_, j) => j !== i));
      if (tail) return [[a, others[i]], ...tail];
    }
    return null;
  };
  const found = rec(order);
  if (found) return found;
  const pairs = [];
  const rest = [...order];
  while (rest.length > 1) {
    const a = rest.shift();
    const i = Math.max(0, rest.findIndex(b => !met(a, b)));
    pairs.push([a, rest.splice(i, 1)[0]]);
  }
  return pairs;
}

// Swiss: round 1 random, later rounds by the pairing metrics; a bye for the lowest unit without one.
function swissPairs(d, units, matches, round) {
  let order = round === 1 || !matches.some(m => m.done) ? shuffle(units)
    : rankBy(units, [[stats(d.event, units, matches), metrics(d.event, 'pairingMetrics').map(m => m.key)]]);
  const played = new Set();
  const hadBye = new Set();
  for (const m of matches) {
    if (m.sides.length === 1) hadBye.add(m.sides[0].id);
    for (const a of m.sides) for (const b of m.sides) if (a !== b) played.add(`${a.id}|${b.id}`);
  }
  let bye = null;
  if (order.length % 2) {
    bye = [...order].reverse().find(u => !hadBye.has(u.id)) || order[order.length - 1];
    order = order.filter(u => u !== bye);
  }
  const pairs = pairUp(order, played);
  if (bye) pairs.push([bye]);
  return pairs;
}

// Seed numbers 1..m in bracket order, e.g. m = 8 gives 1 8 4 5 2 7 3 6.
function bracket(m) {
  let order = [1];
  while (order.length < m) order = order.flatMap(s => [s, order.length * 2 + 1 - s]);
  return order;
}

// The top cut (pod 1): units by seed (their standing before the cut) and those still in after the cut rounds so far.
function cutState(d, units, matches, round) {
  const podRound = d.event.get('podRound') || 0;
  const pod = units.filter(u => (u.get('podNum') || 0) === 1 && !u.get('dropped'));
  const before = stats(d.event, units, matches, 1, podRound - 1);
  const seeds = rankBy(pod, [[before, metrics(d.event, 'placingMetrics').map(m => m.key)]]);
  const alive = seeds.filter(u => {
    for (let r = podRound; r < round; r++) {
      const m = matches.find(x => x.round === r && x.sides.some(s => s.id === u.id));
      const side = m && m.sides.find(s => s.id === u.id);
      if (!m || !m.done || (m.sides.length > 1 && num(side.game, 'gameResult') !== 2)) return false;
    }
    return true;
  });
  return { seeds, alive };
}

// Bracket pairs of the cut: first cut round by seed slots (byes for missing seeds), then winners of neighbouring matches.
function cutPairs(seeds, alive, first) {
  const slots = bracket(2 ** Math.ceil(Math.log2(Math.max(2, seeds.length))));
  if (first) {
    const pairs = [];
    for (let i = 0; i < slots.length; i += 2) {
      const [a, b] = [seeds[slots[i] - 1], seeds[slots[i + 1] - 1]];
      if (a && b) pairs.push([a, b]);
      else if (a || b) pairs.push([a || b]);
    }
    return pairs;
  }
  const ordered = [...alive].sort((a, b) => slots.indexOf(seeds.indexOf(a) + 1) - slots.indexOf(seeds.indexOf(b) + 1));
  const pairs = [];
  for (let i = 0; i < ordered.length; i += 2) pairs.push(ordered.slice(i, i + 2));
  return pairs;
}

const newGame = (d, field, unit, round, result = 0) => new Parse.Object('Game', {
  [field]: unit, event: d.event, gameNumber: round, gameId: uuid(), gamePoints: 0, gameResult: result,
});

// Board pairings of a team pairing: the teams' players (not dropped) board by board, in roster order.
function boards(d, round, table, teamPairing, a, b) {
  const roster = t => (t.get('players') || []).map(p => d.byId.get(p.id)).filter(p => p && !p.get('dropped'));
  const [A, B] = [roster(a), roster(b)];
  const rows = [];
  for (let i = 0; i < Math.max(A.length, B.length); i++) {
    const row = new Parse.Object('Pairing', { event: d.event, round, table, pairingId: uuid(), isDone: false, podNum: 0, teamPairing });
    if (A[i]) row.set({ player1: A[i], player1Game: newGame(d, 'player', A[i], round) });
    if (B[i]) row.set({ player2: B[i], player2Game: newGame(d, 'player', B[i], round) });
    rows.push(row);
  }
  return rows;
}

// One match row (plus its boards for teams); without b it is a done bye won by a.
function matchRows(d, round, table, a, b, podNum) {
  const [cls, f1, f2, gameField] = d.team ? ['TeamPairing', 'teamPlayer1', 'teamPlayer2', 'teamPlayer'] : ['Pairing', 'player1', 'player2', 'player'];
  const row = new Parse.Object(cls, { event: d.event, round, table, pairingId: uuid(), isDone: !b, [f1]: a });
  if (!d.team) row.set('podNum', podNum);
  if (!b) {
    row.set('player1Game', newGame(d, gameField, a, round, 2));
    return [row];
  }
  row.set(f2, b);
  if (!d.team) return [row.set({ player1Game: newGame(d, 'player', a, round), player2Game: newGame(d, 'player', b, round) })];
  return [row, ...boards(d, round, table, row, a, b)];
}

function pairRows(d, round, pairs, podNum) {
  const start = d.event.get('startingTable') || 1;
  const real = pairs.filter(p => p[1]);
  const tables = real.map((_, i) => start + i);
  const order = d.event.get('rankedTables') || podNum ? tables : shuffle(tables);
  return [
    ...real.flatMap(([a, b], i) => matchRows(d, round, order[i], a, b, podNum)),
    ...pairs.filter(p => !p[1]).flatMap(([a]) => matchRows(d, round, 0, a, null, podNum)),
  ];
}

// Seated tables of 3-4 (at least 2) players in the given order.
function tableRows(d, round, ordered) {
  const count = Math.ceil(ordered.length / 4);
  const start = d.event.get('startingTable') || 1;
  const rows = [];
  let next = 0;
  for (let t = 0; t < count; t++) {
    const size = Math.floor(ordered.length / count) + (t < ordered.length % count ? 1 : 0);
    rows.push(new Parse.Object('BCPSeatedPairing', {
      event: d.event, round, table: start + t, isDone: false,
      players: ordered.slice(next, next += size).map((u, s) => ({ playerId: u.id, playerName: fullName(u), seat: s + 1, gamePoints: 0, gameResult: 0 })),
    }));
  }
  return rows;
}

// The rows of a new round: top-cut bracket after the pod round, else Swiss (or Swiss-ordered seated tables).
function roundRows(d, round) {
  const units = unitsOf(d, d.team);
  const matches = matchesOf(d, d.team);
  const podRound = d.event.get('podRound') || 0;
  if (podRound && round > podRound) {
    const { seeds, alive } = cutState(d, units, matches, round);
    if (alive.length < 2) throw new Fail('The top cut is complete; end the event.');
    return d.seated ? tableRows(d, round, alive) : pairRows(d, round, cutPairs(seeds, alive, false), 1);
  }
  const playing = units.filter(active);
  if (playing.length < 2) throw new Fail(`At least two checked-in ${d.team ? 'teams' : 'players'} are needed to make pairings.`);
  if (d.seated) {
    const ordered = round === 1 ? shuffle(playing)
      : rankBy(playing, [[stats(d.event, playing, matches), metrics(d.event, 'pairingMetrics').map(m => m.key)]]);
    return tableRows(d, round, ordered);
  }
  return pairRows(d, round, swissPairs(d, playing, matches, round), 0);
}

const roundRowsOf = (d, round) => [...d.pairings, ...d.teamPairings, ...d.tables].filter(r => r.get('round') === round);
// Whether the round's matches (team pairings for teams, not their boards) are all scored.
const roundDone = (d, round) => matchesOf(d, d.team).every(m => m.round !== round || m.done);

async function generatePairings(eventId, round) {
  return locked(eventId, async event => {
    const d = await load(event);
    const current = event.get('currentRound') || 0;
    if (!Number.isInteger(round) || round < 1) round = current + 1;
    if (round > current + 1) throw new Fail(`Round ${round} cannot follow round ${current}.`);
    if (roundRowsOf(d, round).length) throw new Fail(`Pairings for round ${round} already exist.`, 409);
    if (!roundDone(d, round - 1)) throw new Fail(`All pairings of round ${round - 1} must be scored first.`);
    await Parse.Object.saveAll(roundRows(d, round), BULK);
    await event.save({ currentRound: round, started: true, ended: false }, BULK);
    await refresh(event);
    return 'OK';
  });
}

async function makeTopCut(eventId, cutOptions) {
  return locked(eventId, async event => {
    const d = await load(event);
    const current = event.get('currentRound') || 0;
    if (current < 1) throw new Fail('The event has not started.');
    if (!roundDone(d, current)) throw new Fail(`All pairings of round ${current} must be scored first.`);
    const scoreCut = cutOptions.scoreCut == null ? null : Number(cutOptions.scoreCut);
    const playerCount = Number(cutOptions.playerCount) || 0;
    if (scoreCut == null && !playerCount) throw new Fail('Choose a wins cut or a player count.');
    const units = unitsOf(d, d.team);
    const matches = matchesOf(d, d.team);
    const st = stats(event, units, matches);
    let cut = rankBy(units.filter(u => !u.get('dropped')), [[st, metrics(event, 'placingMetrics').map(m => m.key)]]);
    if (scoreCut != null) cut = cut.filter(u => st.get(u.id).wins >= scoreCut);
    if (playerCount) cut = cut.slice(0, playerCount);
    if (cut.length < 2) throw new Fail('Fewer than two make this cut.');

    const round = current + 1;
    for (const u of units) u.set('podNum', cut.includes(u) ? 1 : 0);
    await Parse.Object.saveAll(units, BULK);
    const rows = d.seated ? tableRows(d, round, cut) : pairRows(d, round, cutPairs(cut, cut, true), 1);
    await Parse.Object.saveAll(rows, BULK);
    await event.save({ podRound: round, currentRound: round, started: true, ended: false }, BULK);
    await refresh(event);
    return 'OK';
  });
}

// Rows of cls matching any [key, value or list of values] (one query each: Postgres answers an $or over a
// column the class does not have yet with nothing).
async function anyOf(cls, fields, narrow = query => query) {
  const lists = await Promise.all(fields.filter(([, v]) => !Array.isArray(v) || v.length)
    .map(([k, v]) => narrow(Array.isArray(v) ? q(cls).containedIn(k, v) : q(cls).equalTo(k, v)).find(M)));
  return [...new Map(lists.flat().map(r => [r.id, r])).values()];
}

async function resetRound(eventId, round) {
  if (!Number.isInteger(round) || round < 0) throw new Fail('A round number is required.');
  return locked(eventId, async event => {
    const [players, teams] = await Promise.all([q('Player').equalTo('event', event).find(M), q('TeamPlayer').equalTo('event', event).find(M)]);
    const later = (cls, fields, key) => anyOf(cls, fields, query => query.greaterThan(key, round));
    // The app detaches these rows from the event before calling; they are found through their players too.
    const [pairings, teamPairings, tables, games] = await Promise.all([
      later('Pairing', [['event', event], ['player1', players], ['player2', players]], 'round'),
      later('TeamPairing', [['event', event], ['teamPlayer1', teams], ['teamPlayer2', teams]], 'round'),
      later('BCPSeatedPairing', [['event', event], ['deleted_event', event]], 'round'),
      later('Game', [['event', event], ['player', players], ['teamPlayer', teams]], 'gameNumber'),
    ]);
    const gameIds = new Set(games.map(g => g.id));
    const linked = [...pairings, ...teamPairings].flatMap(r => [r.get('player1Game'), r.get('player2Game')]).filter(g => g && !gameIds.has(g.id));
    await Parse.Object.destroyAll([...pairings, ...teamPairings, ...tables, ...games, ...linked], BULK);
    if ((event.get('podRound') || 0) > round) {
      for (const u of [...players, ...teams]) u.set('podNum', 0);
      await Parse.Object.saveAll([...players, ...teams], BULK);
      event.set('podRound', 0);
    }
    event.set({ currentRound: round, started: round > 0, ended: false });
    if (event.has('endTime')) event.unset('endTime');
    await event.save(null, BULK);
    await refresh(event);
    return 'OK';
  });
}

// A late player or team joins the current round: byes lost for the missed rounds, then against the
// round's bye or as a new bye (seated: at the smallest open table).
async function addLateUnit(id, forTeams) {
  const cls = forTeams ? 'TeamPlayer' : 'Player';
  const unit = await q(cls).get(id || '', M).catch(() => null);
  if (!unit || !unit.get('event')) throw new Fail(`${forTeams ? 'Team' : 'Player'} not found.`, 404);
  return locked(unit.get('event').id, async event => {
    const current = event.get('currentRound') || 0;
    if (current < 1) throw new Fail('The event has not started.');
    if (event.get('ended')) throw new Fail('The event has ended.');
    const d = await load(event);
    const u = d.byId.get(unit.id) || unit;
    const save = [];
    const destroy = [];
    if (d.seated && !forTeams) {
      const tables = d.tables.filter(t => t.get('round') === current);
      if (!tables.some(t => (t.get('players') || []).some(s => s.playerId === u.id))) {
        const open = tables.filter(t => !t.get('isDone')).sort((a, b) => (a.get('players') || []).length - (b.get('players') || []).length)[0];
        const seat = players => ({ playerId: u.id, playerName: fullName(u), seat: players.length + 1, gamePoints: 0, gameResult: 0 });
        if (open) save.push(open.set('players', [...open.get('players'), seat(open.get('players'))]));
        else save.push(...tableRows(d, current, [u]).map(t => t.set('table', Math.max(0, ...tables.map(x => x.get('table'))) + 1)));
      }
    } else {
      const matches = matchesOf(d, d.team);
      const has = r => matches.some(m => m.round === r && m.sides.some(s => s.id === u.id));
      const gameField = d.team ? 'teamPlayer' : 'player';
      for (let r = 1; r < current; r++) {
        if (has(r)) continue;
        const row = matchRows(d, r, 0, u, null, 0)[0];
        row.get('player1Game').set('gamePoints', get(event.get('gameSystem'), 'code') === 4 ? 1 : 0).set('gameResult', 0);
        save.push(row);
      }
      if (!has(current)) {
        const bye = matches.find(m => m.round === current && m.sides.length === 1);
        if (bye) {
          const row = bye.row;
          const table = Math.max(event.get('startingTable') || 1, ...matches.filter(m => m.round === current).map(m => m.table + 1));
          if (row.get('player1Game')) destroy.push(row.get('player1Game'));
          const [f1, f2] = d.team ? ['teamPlayer1', 'teamPlayer2'] : ['player1', 'player2'];
          row.set({ [f2]: u, isDone: false, table });
          if (d.team) {
            row.unset('player1Game');
            save.push(row, ...boards(d, current, table, row, d.byId.get(row.get(f1).id), u));
          } else {
            save.push(row.set({ player1Game: newGame(d, gameField, row.get(f1), current), player2Game: newGame(d, gameField, u, current) }));
          }
        } else {
          save.push(...matchRows(d, current, 0, u, null, 0));
        }
      }
    }
    await Parse.Object.saveAll(save, BULK);
    await Parse.Object.destroyAll(destroy, BULK);
    await refresh(event);
    return 'OK';
  });
}

async function endEvent(eventId) {
  return locked(eventId, async event => {
    await event.save({ ended: true, endTime: new Date() }, BULK);
    await refresh(event);
    return true;
  });
}

// Records of every unit of the event, then placings and the whole tree.
async function updatePlacings(eventId) {
  await locked(eventId, refresh);
  return 'OK';
}

async function deleteEvent(eventId) {
  return locked(eventId, async event => {
    const [players, teams] = await Promise.all([q('Player').equalTo('event', event).find(M), q('TeamPlayer').equalTo('event', event).find(M)]);
    const rows = await Promise.all([
      anyOf('Pairing', [['event', event], ['player1', players], ['player2', players]]),
      anyOf('TeamPairing', [['event', event], ['teamPlayer1', teams], ['teamPlayer2', teams]]),
      anyOf('BCPSeatedPairing', [['event', event], ['deleted_event', event]]),
      anyOf('Game', [['event', event], ['player', players], ['teamPlayer', teams]]),
    ]);
    await Parse.Object.destroyAll([...rows.flat(), ...players, ...teams], BULK);
    await event.destroy(BULK);
    dropTree(treeKey(event));
    return 'OK';
  });
}

function dropTree(key) {
  for (const root of ['BCPPairings', 'BCPTeamPairings', 'BCPPlacings', 'BCPTeamPlacings', 'BCPEventTimers', 'BCPSeatedPairings']) {
    rtdb.remove(`${root}/${key}`);
  }
}

// Team score of a team pairing, summed from its board games (player1 of a board plays for team 1).
async function calculateTeamScore(eventId, teamPairingId) {
  await findEvent(eventId);
  const tp = await q('TeamPairing').get(teamPairingId || '', M).catch(() => null);
  if (!tp) throw new Fail('Team pairing not found.', 404);
  const team2 = new Set((get(await tp.get('teamPlayer2')?.fetch(M), 'players') || []).map(p => p.id));
  const rows = await q('Pairing').equalTo('teamPairing', tp).include(['player1Game', 'player2Game']).find(M);
  const t = [{ points: 0, wins: 0 }, { points: 0, wins: 0 }];
  for (const row of rows) {
    const flip = row.get('player1') && team2.has(row.get('player1').id) ? 1 : 0;
    [row.get('player1Game'), row.get('player2Game')].forEach((g, i) => {
      if (!g) return;
      t[i ^ flip].points += num(g, 'gamePoints');
      if (num(g, 'gameResult') === 2) t[i ^ flip].wins++;
    });
  }
  const cmp = t[0].wins - t[1].wins || t[0].points - t[1].points;
  const r1 = cmp > 0 ? 2 : cmp < 0 ? 0 : 1;
  const metric = (metricName, metricKey, team1Value, team2Value) => ({ metricName, metricKey, team1Value, team2Value });
  return {
    team1Result: r1,
    team2Result: 2 - r1,
    metrics: [
      metric('Result', 'gameResult', r1, 2 - r1),
      metric('Games Won', 'numberOfWins', t[0].wins, t[1].wins),
      metric('Games Lost', 'numberOfLosses', t[1].wins, t[0].wins),
      metric('Battle Points', 'gamePoints', t[0].points, t[1].points),
      metric('Margin of Victory', 'marginOfVictory', t[0].points - t[1].points, t[1].points - t[0].points),
    ],
  };
}

// Saves the two team games of a team pairing (keys named in gameData.metrics) and marks it done.
async function submitTeamGameScore(teamPairingId, gameData) {
  const find = () => q('TeamPairing').include(['player1Game', 'player2Game']).get(teamPairingId || '', M).catch(() => null);
  const found = await find();
  if (!found || !found.get('event')) throw new Fail('Team pairing not found.', 404);
  const data = gameData || {};
  const keys = (data.metrics || []).filter(k => /^[A-Za-z][A-Za-z0-9_]*$/.test(k));
  if (!keys.length) throw new Fail('No scores were given.');
  return locked(found.get('event').id, async event => {
    const tp = await find();
    const games = [1, 2].map(i => {
      const team = tp.get(`teamPlayer${i}`);
      if (!team) return null;
      const game = tp.get(`player${i}Game`) || new Parse.Object('Game', { teamPlayer: team, event: tp.get('event'), gameNumber: tp.get('round'), gameId: uuid() });
      const values = data[`player${i}`] || {};
      for (const k of keys) if (k in values) game.set(k, values[k]);
      return game;
    });
    if (!keys.includes('gameResult') && games[0] && games[1]) {
      const cmp = num(games[0], 'gamePoints') - num(games[1], 'gamePoints');
      games[0].set('gameResult', cmp > 0 ? 2 : cmp < 0 ? 0 : 1);
      games[1].set('gameResult', cmp > 0 ? 0 : cmp < 0 ? 2 : 1);
    }
    games.forEach((g, i) => g && tp.set(`player${i + 1}Game`, g));
    await tp.save({ isDone: true }, BULK);
    await refresh(event);
    return 'OK';
  });
}

// Records written to the Player / TeamPlayer rows (column -> record figure).
const RECORD = {
  battlePoints: 'battlePoints', swissPoints: 'swissPoints', strengthOfSchedule: 'strengthOfSchedule', whArmyPoints: 'WHArmyPoints',
  whControlPoints: 'WHControlPoints', ITCBonusPoints: 'itcBonusPoints', marginOfVictory: 'marginOfVictory', mfSwissPoints: 'mfSwissPoints',
  mfStrengthOfSchedule: 'mfStrengthOfSchedule', battlePointsSoS: 'battlePointsSoS', wins: 'wins', losses: 'losses', ties: 'ties',
};

// Placing maps (as Placing(HashMap) and PlacingsPlayer read them) of the players or the teams.
function placings(d, forTeams) {
  const ev = d.event;
  const units = unitsOf(d, forTeams);
  const matches = matchesOf(d, forTeams);
  const podRound = ev.get('podRound') || 0;
  const pods = podRound > 0 && podRound <= (ev.get('currentRound') || 0);
  const full = stats(ev, units, matches);
  const pod = pods ? stats(ev, units, matches, podRound) : full;
  const before = pods ? stats(ev, units, matches, 1, podRound - 1) : full;
  const list = metrics(ev, 'placingMetrics');
  const K = list.map(m => m.key);
  const podOf = u => (pods ? u.get('podNum') || 0 : 0);

  const groups = new Map();
  for (const u of units) groups.set(podOf(u), [...(groups.get(podOf(u)) || []), u]);
  const place = new Map();
  const podPlace = new Map();
  const podOverall = new Map();
  const division = [...groups.keys()].sort((a, b) => (a <= 0) - (b <= 0) || a - b).flatMap(p => {
    const ranked = p > 0 ? rankBy(groups.get(p), [[pod, K], [before, K]]) : rankBy(groups.get(p), [[full, K]]);
    ranked.forEach((u, i) => podPlace.set(u.id, i + 1));
    rankBy(groups.get(p), [[pod, ['Overall', ...K]]]).forEach((u, i) => podOverall.set(u.id, i + 1));
    return ranked;
  });
  division.forEach((u, i) => place.set(u.id, i + 1));
  const overall = new Map(rankBy(units, [[full, ['Overall', ...K]]]).map((u, i) => [u.id, i + 1]));

  const keyAt = (i, prefix = '') => (K[i] ? prefix + K[i] : '');
  return division.map(u => {
    const st = full.get(u.id);
    const club = forTeams ? null : u.get('team');
    const map = {
      _id: u.id,
      name: fullName(u),
      teamName: forTeams ? u.get('name') || '' : get(club, 'name') || '',
      armyName: get(u.get('army'), 'name') || '',
      armyList: u.get('armyList') || '',
      listStatus: get(u.get('armyListObject'), 'listStatus') || '',
      games: [...st.games].sort((a, b) => a.round - b.round).map(g => ({ gameNum: g.round, gameResult: g.result, gamePoints: String(g.points) })),
      podNum: podOf(u),
      placing: place.get(u.id),
      pod_placing: podPlace.get(u.id),
      overall_placing: overall.get(u.id),
      pod_overallPlacing: podOverall.get(u.id),
      primaryKey: keyAt(0), pod_primaryKey: keyAt(0, 'pod_'), primaryString: list[0] ? list[0].name : '',
      secondaryKey: keyAt(1), pod_secondaryKey: keyAt(1, 'pod_'), secondaryString: list[1] ? list[1].name : '',
      overall_primaryKey: 'Overall', pod_overall_primaryKey: 'pod_Overall',
      overall_secondaryKey: keyAt(0), pod_overall_secondaryKey: keyAt(0, 'pod_'), overall_secondaryString: list[0] ? list[0].name : '',
      gameType: ev.get('gameType') || 0,
      isITC: ev.get('eventType') === 1,
    };
    for (const k of new Set([...STAT_KEYS, ...K])) {
      map[k] = value(st, k);
      map[`pod_${k}`] = value(pod.get(u.id), k);
    }
    return map;
  });
}

// Tree nodes of pairings and team pairings, as BCPPairingListModel reads them.
function sideNode(prefix, unit, game, done) {
  if (!unit) {
    return { [`${prefix}FirstName`]: 'BYE', [`${prefix}LastName`]: '', [`${prefix}SearchString`]: 'bye', [`${prefix}Faction`]: '', [`${prefix}ListUrl`]: '', [`${prefix}Id`]: '' };
  }
  const team = unit.className === 'TeamPlayer';
  const user = unit.get('user');
  const first = (team ? unit.get('name') : get(user, 'firstName')) || '';
  const last = (team ? '' : get(user, 'lastName')) || '';
  const node = {
    [`${prefix}FirstName`]: first, [`${prefix}LastName`]: last, [`${prefix}SearchString`]: `${first} ${last}`.trim().toLowerCase(),
    [`${prefix}Faction`]: get(unit.get('army'), 'name') || '', [`${prefix}ListUrl`]: unit.get('armyList') || '', [`${prefix}Id`]: unit.id,
  };
  if (done && game) {
    const r = num(game, 'gameResult');
    node[`${prefix}Result`] = r;
    node[`${prefix}ResultString`] = `${num(game, 'gamePoints')} - ${WORD[r] || ''}`;
  }
  return node;
}

function pairingNode(row, units) {
  const team = row.className === 'TeamPairing';
  const unit = f => (row.get(f) ? units.get(row.get(f).id) || row.get(f) : null);
  const done = !!row.get('isDone');
  return {
    ...sideNode('player1', unit(team ? 'teamPlayer1' : 'player1'), row.get('player1Game'), done),
    ...sideNode('player2', unit(team ? 'teamPlayer2' : 'player2'), row.get('player2Game'), done),
    tableNumber: row.get('table') || 0,
    roundNumber: row.get('round') || 0,
    podNum: row.get('podNum') || 0,
    ...(row.get('teamPairing') ? { teamPairingId: row.get('teamPairing').id } : {}),
    objectId: row.id,
    isDone: done,
  };
}

const seatedNode = row => ({ objectId: row.id, round: row.get('round') || 0, table: row.get('table') || 0, isDone: !!row.get('isDone'), players: row.get('players') || [] });
const nodeKey = row => (row.className === 'BCPSeatedPairing' ? row.id : row.get('pairingId') || row.id);
const ROOT = { Pairing: 'BCPPairings', TeamPairing: 'BCPTeamPairings', BCPSeatedPairing: 'BCPSeatedPairings' };

function timers(event) {
  const rt = event.get('roundTimers');
  rtdb.set(`BCPEventTimers/${treeKey(event)}`, rt && typeof rt === 'object' ? rt : null);
}

// Writes the records to the unit rows and the whole tree of the event.
async function refresh(event) {
  const d = await load(await findEvent(event.id));
  const changed = [];
  for (const forTeams of d.team ? [false, true] : [false]) {
    const units = unitsOf(d, forTeams);
    const st = stats(d.event, units, matchesOf(d, forTeams));
    for (const u of units) {
      let dirty = false;
      for (const [col, k] of Object.entries(RECORD)) {
        if (u.get(col) !== st.get(u.id)[k]) { u.set(col, st.get(u.id)[k]); dirty = true; }
      }
      if (dirty) changed.push(u);
    }
  }
  await Parse.Object.saveAll(changed, BULK);
  const key = treeKey(d.event);
  const byKey = rows => Object.fromEntries(rows.map(r => [nodeKey(r), r.className === 'BCPSeatedPairing' ? seatedNode(r) : pairingNode(r, d.byId)]));
  const placed = list => Object.fromEntries(list.map(p => [p._id, p]));
  rtdb.set(`BCPPairings/${key}`, byKey(d.pairings));
  rtdb.set(`BCPTeamPairings/${key}`, byKey(d.teamPairings));
  rtdb.set(`BCPSeatedPairings/${key}`, byKey(d.tables));
  rtdb.set(`BCPPlacings/${key}`, placed(placings(d, false)));
  rtdb.set(`BCPTeamPlacings/${key}`, d.team ? placed(placings(d, true)) : null);
  timers(d.event);
  return d;
}

// Placings are recomputed shortly after score entry; triggers only schedule it, so they never wait for the lock.
const pending = new Map();
function schedulePlacings(eventObjectId) {
  clearTimeout(pending.get(eventObjectId));
  pending.set(eventObjectId, setTimeout(() => {
    pending.delete(eventObjectId);
    withLock(eventObjectId, () => refresh({ id: eventObjectId }))
      .catch(e => e.status === 404 || console.error(`placings of ${eventObjectId}: ${e.message}`));
  }, 300));
}

// Mirrors one saved or deleted row (Pairing, TeamPairing, BCPSeatedPairing) into the tree.
async function mirrorRow(obj, original, deleted) {
  const root = ROOT[obj.className];
  const before = original || (deleted ? obj : null);
  if (before && before.get('event')) {
    const oldKey = await eventKey(before.get('event'));
    const moved = deleted || !obj.get('event') || obj.get('event').id !== before.get('event').id || nodeKey(obj) !== nodeKey(before);
    if (oldKey && moved) rtdb.remove(`${root}/${oldKey}/${nodeKey(before)}`);
  }
  if (deleted || !obj.get('event')) return;
  const key = await eventKey(obj.get('event'));
  if (!key) return;
  if (obj.className === 'BCPSeatedPairing') {
    rtdb.set(`${root}/${key}/${nodeKey(obj)}`, seatedNode(obj));
  } else {
    const sides = obj.className === 'TeamPairing' ? ['teamPlayer1', 'teamPlayer2'] : ['player1.user', 'player1.army', 'player2.user', 'player2.army'];
    const row = await q(obj.className).include([...sides, 'player1Game', 'player2Game']).get(obj.id, M).catch(() => null);
    if (row && row.get('event')) rtdb.set(`${root}/${key}/${nodeKey(row)}`, pairingNode(row, new Map()));
  }
  if (obj.get('isDone') || (original && original.get('isDone'))) schedulePlacings(obj.get('event').id);
}

// The current placing maps of an event, as a list (getTOPlacingsForEvent).
async function placingList(eventId) {
  const event = await findEvent(eventId);
  return placings(await load(event), false);
}

const esc = s => String(s).replace(/[&<>"'\\]/g, c => `&#${c.charCodeAt(0)};`).replace(/[\u0000-\u001f]/g, ' ');

// Printable pairings (a table) or pairing slips of a round; single quotes only, so the HTML is its own JSON string body.
async function pairingsHtml(eventId, round, slips) {
  const event = await findEvent(eventId);
  const d = await load(event);
  round = Number(round) || event.get('currentRound') || 1;
  const title = `${esc(event.get('name') || '')} - Round ${round}`;
  const name = p => (p ? esc(fullName(d.byId.get(p.id) || p)) : 'BYE');
  const style = "<style>body{font-family:sans-serif}table{border-collapse:collapse;width:100%}td,th{border:1px solid #444;padding:4px}.slip{border:1px dashed #444;margin:8px 0;padding:8px;page-break-inside:avoid}</style>";
  let body;
  if (d.seated) {
    const tables = d.tables.filter(t => t.get('round') === round).sort((a, b) => a.get('table') - b.get('table'));
    const seats = t => [...(t.get('players') || [])].sort((a, b) => a.seat - b.seat);
    body = slips
      ? tables.map(t => `<div class='slip'><h3>Table ${t.get('table')}</h3><table><tr><th>Seat</th><th>Player</th><th>Points</th><th>Winner</th></tr>${seats(t).map(s => `<tr><td>${s.seat}</td><td>${esc(s.playerName)}</td><td></td><td></td></tr>`).join('')}</table></div>`).join('')
      : `<table><tr><th>Table</th><th>Players</th></tr>${tables.map(t => `<tr><td>${t.get('table')}</td><td>${seats(t).map(s => `${s.seat}. ${esc(s.playerName)}`).join(', ')}</td></tr>`).join('')}</table>`;
  } else {
    const [rows, a, b] = d.team ? [d.teamPairings, 'teamPlayer1', 'teamPlayer2'] : [d.pairings, 'player1', 'player2'];
    const list = rows.filter(r => r.get('round') === round).sort((x, y) => (x.get('table') || 1e9) - (y.get('table') || 1e9));
    body = slips
      ? list.map(r => `<div class='slip'><h3>Table ${r.get('table') || '-'}</h3><table><tr><th>Player</th><th>Points</th><th>Result</th></tr><tr><td>${name(r.get(a))}</td><td></td><td></td></tr><tr><td>${name(r.get(b))}</td><td></td><td></td></tr></table></div>`).join('')
      : `<table><tr><th>Table</th><th>Player 1</th><th>Player 2</th></tr>${list.map(r => `<tr><td>${r.get('table') || '-'}</td><td>${name(r.get(a))}</td><td>${name(r.get(b))}</td></tr>`).join('')}</table>`;
  }
  return `<html><head><meta charset='utf-8'><title>${title}</title>${style}</head><body><h2>${title}</h2>${body}</body></html>`;
}

module.exports = {
  Fail, findEvent, isOrganizer, load, fullName, placingList, generatePairings, makeTopCut, resetRound, addLateUnit,
  endEvent, updatePlacings, deleteEvent, dropTree, calculateTeamScore, submitTeamGameScore, mirrorRow, timers, pairingsHtml,
};
