// Seeds the backend stand-in with reference data (idempotent; run by start.sh with the master key).
const Parse = require('parse/node');

Parse.initialize('toapp-local', 'toapp-client-key', 'toapp-master-key');
Parse.serverURL = 'http://127.0.0.1:1337/parse';
const M = { useMasterKey: true };
const S3 = 'http://127.0.0.1:4569/bcp-army-lists';

const norm = v => (v instanceof Parse.Object ? `${v.className}:${v.id}` : v instanceof Date ? v.toISOString()
  : Array.isArray(v) ? v.map(norm) : v);

// Finds the row of `className` matching `key`, creates it or updates the fields that differ.
async function upsert(className, key, attrs = {}) {
  const q = new Parse.Query(className);
  for (const [k, v] of Object.entries(key)) q.equalTo(k, v);
  const obj = (await q.first(M)) || new Parse.Object(className, key);
  for (const [k, v] of Object.entries(attrs)) {
    if (JSON.stringify(norm(obj.get(k))) !== JSON.stringify(norm(v))) obj.set(k, v);
  }
  return obj.dirty() ? obj.save(null, M) : obj;
}

const all = (className, keyName, rows, extra = () => ({})) =>
  Promise.all(rows.map(r => upsert(className, { [keyName]: r[keyName] }, { ...r, ...extra(r) })));

const metric = (name, key, description, isOn = true) => ({ name, key, description, isOn });
const PAIRING = [metric('Wins', 'wins', 'Players with the same number of wins are paired'),
  metric('Battle Points', 'battlePoints', 'Then players with close battle points'),
  metric('Strength of Schedule', 'strengthOfSchedule', 'Then by strength of schedule', false)];
const PLACING = [metric('Wins', 'wins', 'Most wins first'),
  metric('Battle Points', 'battlePoints', 'Then most battle points'),
  metric('Strength of Schedule', 'strengthOfSchedule', 'Then strongest opponents')];

const SYSTEMS = [
  [0, 'Generic', 'Generic', false],
  [1, 'Warhammer 40k', 'Games Workshop', true],
  [2, 'Warmachine/Hordes', 'Privateer Press', true],
  [3, 'X-Wing', 'Fantasy Flight Games', true],
  [4, 'Age of Sigmar', 'Games Workshop', true],
  [5, 'Magic: The Gathering', 'Wizards of the Coast', false, 'DCI Number'],
  [6, 'Malifaux', 'Wyrd Games', true],
  [8, 'Blood Bowl', 'Games Workshop', true],
  [9, 'Shadespire', 'Games Workshop', true],
  [10, 'Legend of the Five Rings', 'Fantasy Flight Games', true],
  [11, 'Bolt Action', 'Warlord Games', true],
  [12, 'Infinity', 'Corvus Belli', true],
  [26, 'Kill Team', 'Games Workshop', true],
  [42, 'Armada', 'Fantasy Flight Games', true],
  [50, 'Board Game', 'Board Games', false, null, true],
];

const FACTIONS = {
  1: [['Space Marines', 'Imperium'], ['Astra Militarum', 'Imperium'], ['Chaos Space Marines', 'Chaos'], ['Orks', 'Xenos'], ['Necrons', 'Xenos']],
  2: [['Cygnar'], ['Khador'], ['Cryx'], ['Trollbloods']],
  3: [['Rebel Alliance'], ['Galactic Empire'], ['Scum and Villainy']],
  4: [['Stormcast Eternals'], ['Nighthaunt'], ['Orruk Warclans'], ['Slaves to Darkness']],
  6: [['Guild'], ['Resurrectionists'], ['Arcanists'], ['Neverborn']],
  8: [['Humans'], ['Orcs'], ['Skaven'], ['Wood Elves']],
  9: [["Steelheart's Champions"], ["Garrek's Reavers"], ['Sepulchral Guard']],
  10: [['Crab Clan'], ['Crane Clan'], ['Dragon Clan'], ['Lion Clan']],
  11: [['United States'], ['Germany'], ['Soviet Union'], ['Great Britain']],
  12: [['PanOceania'], ['Yu Jing'], ['Ariadna'], ['Nomads']],
  26: [['Adeptus Astartes'], ['Orks'], ['Genestealer Cults']],
  42: [['Galactic Empire'], ['Rebel Alliance']],
};
const MASTERS = { Guild: ['Lady Justice', 'Perdita Ortega'], Resurrectionists: ['Seamus', 'Nicodem'],
  Arcanists: ['Rasputina', 'Ramos'], Neverborn: ['Pandora', 'Lilith'] };

// An 8x8 PNG for the product pictures, served by the S3 stand-in.
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGMwKDiAFTEMLQkAPsZYATxw2QMAAAAASUVORK5CYII=', 'base64');

// Columns the app (ParseObject.remove) or its Cloud Code unsets before any row has set them; on
// PostgreSQL a delete of a column the class doesn't have fails, so they are declared up front.
const UNSET = {
  Event: [['endTime', 'Date'], ['scorecard', 'Pointer', 'Scorecard'], ['pricingDict', 'Object'],
    ['gameStore', 'Pointer', 'BCPGameStore'], ['owner', 'Pointer', '_User']],
  Player: [['passwordHash', 'String'], ['passwordSalt', 'String'], ['event', 'Pointer', 'Event'],
    ['team', 'Pointer', 'Team']],
  Pairing: [['player1', 'Pointer', 'Player'], ['player2', 'Pointer', 'Player'], ['player1Game', 'Pointer', 'Game'],
    ['player2Game', 'Pointer', 'Game'], ['event', 'Pointer', 'Event'], ['teamPairing', 'Pointer', 'TeamPairing']],
  TeamPairing: [['event', 'Pointer', 'Event']],
  BCPSeatedPairing: [['event', 'Pointer', 'Event']],
  Game: [['event', 'Pointer', 'Event']],
  TeamPlayer: [['event', 'Pointer', 'Event']],
};

async function declareUnsetColumns() {
  for (const [className, fields] of Object.entries(UNSET)) {
    const schema = new Parse.Schema(className);
    const known = await schema.get(M).then(s => s.fields, () => null);
    const missing = fields.filter(([name]) => !known || !known[name]);
    if (!missing.length) continue;
    for (const [name, type, target] of missing) schema.addField(name, type, target ? { targetClass: target } : {});
    await (known ? schema.update(M) : schema.save(M));
  }
}

async function main() {
  await declareUnsetColumns();
  // Random passwords of inactive users: master key only.
  const schema = new Parse.Schema('BCPUserPassword');
  const exists = await schema.get(M).then(() => true, () => false);
  if (!exists) schema.addPointer('user', '_User').addString('password');
  const none = {};
  for (const op of ['find', 'count', 'get', 'create', 'update', 'delete', 'addField']) none[op] = {};
  schema.setCLP({ ...none, protectedFields: {} });
  await (exists ? schema.update(M) : schema.save(M));

  const systems = await Promise.all(SYSTEMS.map(([code, name, manufacturerName, hasFactions, systemIdName, boardGameEvent]) =>
    upsert('BCPGameSystem', { code }, {
      name, manufacturerName, hasFactions, usesSystemId: !!systemIdName, systemIdName: systemIdName || null,
      systemIdRequired: !!systemIdName, boardGameEvent: !!boardGameEvent,
      defaultPairingMetrics: PAIRING, defaultPlacingMetrics: PLACING,
    })));
  const system = code => systems.find(s => s.get('code') === code);

  const itcFactions = Object.fromEntries((await all('ITCFaction', 'name', ['Imperium', 'Chaos', 'Xenos'].map(name => ({ name }))))
    .map(f => [f.get('name'), f]));
  const armies = {};
  for (const [code, list] of Object.entries(FACTIONS)) {
    await Promise.all(list.map(async ([name, itc]) => {
      const army = await upsert('Army', { searchName: name.toLowerCase(), gameType: Number(code) },
        { name, ...(itc ? { ITCFaction: itcFactions[itc] } : {}) });
      armies[`${code}:${name}`] = army;
    }));
  }
  await Promise.all(Object.entries(MASTERS).flatMap(([faction, masters]) => masters.map(name =>
    upsert('BCPSubFaction', { name }, { active: true, superFactions: [armies[`6:${faction}`].id] }))));
  await all('BCPScheme', 'name', ['Assassinate', 'Breakthrough', 'Deliver a Message', 'Hold Up Their Forces', 'Leave Your Mark']
    .map(name => ({ name, active: true })));

  const tert = Object.fromEntries((await all('ITCTertiaryMission', 'missionName', [
    ['First Blood', 'Destroy the first unit of the battle.'], ['Slay the Warlord', "Destroy the enemy's warlord."],
    ['Linebreaker', "Have a unit wholly within the enemy's deployment zone."], ['Big Game Hunter', 'Destroy an enemy vehicle or monster.'],
    ['Old School', 'Score first blood, slay the warlord and linebreaker.'], ['Headhunter', 'Destroy an enemy character.'],
  ].map(([missionName, missionDescription]) => ({ missionName, missionDescription })))).map(t => [t.get('missionName'), t]));
  await all('ITCMission', 'missionName', [
    ['Dawn of War', 1, 'First Blood', 'Slay the Warlord', 'Linebreaker'],
    ['Search and Destroy', 2, 'Big Game Hunter', 'Headhunter', 'Linebreaker'],
    ['Hammer and Anvil', 3, 'Old School', 'Slay the Warlord', 'Headhunter'],
    ['Vanguard Strike', 4, 'First Blood', 'Big Game Hunter', 'Linebreaker'],
    ['Spearhead Assault', 5, 'Headhunter', 'Old School', 'First Blood'],
    ['Front-line Assault', 6, 'Slay the Warlord', 'Big Game Hunter', 'Linebreaker', 3],
  ].map(([missionName, orderNumber, t1, t2, t3, missionType = 1]) => ({
    missionName, orderNumber, missionType, active: true, tertiaryOne: tert[t1], tertiaryTwo: tert[t2], tertiaryThree: tert[t3],
  })));
  await all('AoSMission', 'missionName', ['Knife to the Heart', 'Total Conquest', 'Starstrike', 'Scorched Earth', 'Places of Arcane Power', 'Focal Points']
    .map((missionName, i) => ({ missionName, orderNumber: i + 1, active: true })));
  await all('WHMission', 'missionName', [
    ['Take and Hold', 'Control the central zone at the end of your turn.'], ['Outflank', 'Control both flank zones.'],
    ['Recon', 'Control zones in both halves of the table.'], ['Incursion', 'Control the zone on your opponent\u2019s half.'],
  ].map(([missionName, victoryConditions], i) => ({
    missionName, victoryConditions, orderNumber: i + 1, active: true, missionUrl: `${S3}/missions/wh-${i + 1}.pdf`,
  })));
  await all('BCPSubMission', 'name', [
    ['Recon', 'Have a unit in each table quarter.'], ['Kill Points', 'Destroy more units than your opponent.'],
    ['Center Control', 'Control the center objective.'],
  ].map(([name, victoryConditions]) => ({ name, victoryConditions, missionType: 1 })));

  const location = await upsert('Location', { name: 'The Local Game Store' },
    { streetNum: '1', streetName: 'Main Street', city: 'Springfield', state: 'IL', zip: '62701', country: 'USA' });
  await upsert('BCPGameStore', { storeId: 'store-1' },
    { name: 'The Local Game Store', location, centralBankAccount: false, chargeType: 'store', tournamentOrganizers: [] });

  // The shop screen's first button opens the shop of this name.
  const shop = await upsert('BCPShop', { name: 'Frontline Gaming' }, { active: true });
  await Promise.all(['dice', 'tape', 'mat'].map(id =>
    fetch(`${S3}/products/${id}.png`, { method: 'PUT', body: PNG, headers: { 'Content-Type': 'image/png' } })));
  await all('BCPProduct', 'productIdentifier', [
    ['dice', 'Dice Set', 100], ['tape', 'Measuring Tape', 250], ['mat', 'Gaming Mat', 1000],
  ].map(([id, name, pointsCost]) => ({ productIdentifier: `shop.${id}`, name, pointsCost, profilePicUrl: `${S3}/products/${id}.png`, shop })));

  await upsert('BCPLeague', { name: 'Local 40k League' },
    { gameSystem: system(1), startDate: new Date('2026-01-01T00:00:00Z'), hobby: false, active: true, public: true });
  console.log('seeded');
}

main().catch(e => { console.error(e); process.exit(1); });
