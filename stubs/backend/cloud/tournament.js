// Stand-in Cloud Code for tournaments: records, pairings and placings functions, result exports, and the
// triggers that mirror Pairing, TeamPairing, BCPSeatedPairing rows and Event round timers into the realtime tree.
const T = require('../lib/tournament');
const mail = require('../lib/mail');

const M = { useMasterKey: true };

// Runs fn(params, req); service errors become Cloud Code errors with their message.
const fn = body => async req => {
  try {
    return await body(req.params, req);
  } catch (e) {
    throw e instanceof Parse.Error ? e : new Parse.Error(Parse.Error.SCRIPT_FAILED, e.message);
  }
};

const { emailOf } = mail;
function organizerOnly(req, event) {
  if (!req.master && !T.isOrganizer(req.user, event)) throw new T.Fail('Only the event organizers can export the results.');
}
const csvCell = v => (/[",\n]/.test(String(v)) ? `"${String(v).replace(/"/g, '""')}"` : String(v));
const xml = v => String(v == null ? '' : v).replace(/[<>&'"]/g, c => `&#${c.charCodeAt(0)};`);

Parse.Cloud.define('generatePairingsForEvent', fn(p => T.generatePairings(p.eventId)));
Parse.Cloud.define('getTOPlacingsForEvent', fn(p => T.placingList(p.eventId)));
Parse.Cloud.define('updateAllPlayerGameRecordsForEvent', fn(p => T.updatePlacings(p.eventId)));
// Strength of schedule is part of every record update.
Parse.Cloud.define('updateAllPlayersStrengthOfScheduleForEvent', fn(p => T.updatePlacings(p.eventId)));

Parse.Cloud.define('updatePlayerGameRecord', fn(async p => {
  const player = await new Parse.Query('Player').equalTo('playerId', p.playerId || '').first(M)
    || await new Parse.Query('Player').get(p.playerId || '', M).catch(() => null);
  if (!player || !player.get('event')) throw new T.Fail('Player not found.');
  return T.updatePlacings(player.get('event').id);
}));

Parse.Cloud.define('exportEventResults', fn(async (p, req) => {
  if (!p.email) throw new T.Fail('An e-mail address is required.');
  const event = await T.findEvent(p.eventId);
  organizerOnly(req, event);
  const list = await T.placingList(p.eventId);
  const rows = [['Placing', 'Name', 'Team', 'Faction', 'Wins', 'Losses', 'Ties', 'Battle Points', 'Strength of Schedule', 'Record']];
  for (const pl of list) {
    rows.push([pl.placing, pl.name, pl.teamName, pl.armyName, pl.wins, pl.losses, pl.ties, pl.battlePoints, pl.strengthOfSchedule,
      pl.games.map(g => ['L', 'D', 'W'][g.gameResult] || '').join('')]);
  }
  mail.send({
    to: p.email,
    subject: `Results of ${event.get('name')}`,
    text: `The placings of ${event.get('name')} (${list.length} players) are attached.\n`
      + list.slice(0, 3).map(pl => `${pl.placing}. ${pl.name}`).join('\n'),
    attachments: [{ filename: 'results.csv', contentType: 'text/csv', content: rows.map(r => r.map(csvCell).join(',')).join('\n') + '\n' }],
  });
  return 'Results sent.';
}));

// A WER-style XML report: participants (system id as DCI number), then every match by round.
Parse.Cloud.define('sendWERFile', fn(async (p, req) => {
  const event = await T.findEvent(p.eventId);
  organizerOnly(req, event);
  const to = p.email || emailOf(event.get('owner') && await event.get('owner').fetch(M));
  if (!to) throw new T.Fail('An e-mail address is required.');
  const d = await T.load(event);
  const dci = pl => xml(pl ? pl.get('systemId') || pl.id : '');
  const rounds = [...new Set(d.pairings.map(r => r.get('round')))].sort((a, b) => a - b);
  const match = r => {
    const [a, b, g] = [r.get('player1'), r.get('player2'), r.get('player1Game')];
    const n = k => Number(g && g.get(k)) || 0;
    return b ? `<match person='${dci(d.byId.get(a.id))}' opponent='${dci(d.byId.get(b.id))}' win='${n('numberOfWins')}' loss='${n('numberOfLosses')}' draw='0' result='${n('gameResult')}' />`
      : `<match person='${dci(a && d.byId.get(a.id))}' outcome='bye' />`;
  };
  const body = `<?xml version='1.0' encoding='utf-8'?>\n<event title='${xml(event.get('name'))}' eventId='${xml(event.get('eventId'))}'`
    + ` startDate='${xml(event.get('eventDate') ? event.get('eventDate').toISOString() : '')}' numberOfRounds='${xml(event.get('numberOfRounds'))}'>\n`
    + `<participation>\n${d.players.filter(pl => !pl.get('dropped')).map(pl => `<person id='${dci(pl)}' name='${xml(T.fullName(pl))}' />`).join('\n')}\n</participation>\n`
    + `<matches>\n${rounds.map(n => `<round number='${n}'>\n${d.pairings.filter(r => r.get('round') === n).filter(r => r.get('isDone')).map(match).join('\n')}\n</round>`).join('\n')}\n</matches>\n</event>\n`;
  mail.send({
    to,
    subject: `WER file for ${event.get('name')}`,
    text: `The WER file of ${event.get('name')} is attached.\n`,
    attachments: [{ filename: `${event.get('eventId') || event.id}.xml`, contentType: 'application/xml', content: body }],
  });
  return 'WER file sent.';
}));

// Rows saved by the service itself (context bulk) are mirrored by it in one go.
const logged = body => async req => {
  if (req.context && req.context.bulk) return;
  try {
    await body(req);
  } catch (e) {
    console.error(`mirror ${req.object.className} ${req.object.id}: ${e.message}`);
  }
};
for (const cls of ['Pairing', 'TeamPairing', 'BCPSeatedPairing']) {
  Parse.Cloud.afterSave(cls, logged(req => T.mirrorRow(req.object, req.original, false)));
  Parse.Cloud.afterDelete(cls, logged(req => T.mirrorRow(req.object, null, true)));
}
Parse.Cloud.afterSave('Event', logged(async req => T.timers(req.object)));
Parse.Cloud.afterDelete('Event', logged(async req => T.dropTree(req.object.get('eventId') || req.object.id)));
