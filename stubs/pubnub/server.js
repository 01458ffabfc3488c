// Stand-in for the PubNub network, written from the app's calls (PubNub Java SDK 4.29.2, pubnub-gson):
// subscribe with presence (long-poll), publish, here_now and leave, over plain HTTP on loopback.
// Node built-ins only. Response shapes follow the SDK's own model classes (com.pubnub.api.models.server.*).
// Env: PUBNUB_PORT (default 8085), PUBNUB_POLL_SECONDS (how long a subscribe is held open, default 280).
'use strict';
const http = require('http');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PUBNUB_PORT || 8085);
const POLL_SECONDS = Number(process.env.PUBNUB_POLL_SECONDS || 280);
const BUFFER_SIZE = 100;        // messages kept per channel for subscribers that are catching up
const SWEEP_MS = 5000;          // how often presence timeouts are checked

const log = (...a) => console.log(new Date().toISOString(), ...a);

// 17-digit timetokens (10^-7 s since the epoch), strictly increasing; BigInt because they exceed 2^53.
let lastTimetoken = 0n;
function nextTimetoken() {
  const now = BigInt(Date.now()) * 10000n;
  lastTimetoken = now > lastTimetoken ? now : lastTimetoken + 1n;
  return lastTimetoken;
}

// All state is per subscribe key: the map keys are "subKey/channel".
const key = (sub, ch) => sub + '/' + ch;
const buffers = new Map();    // key -> [{ tt, msg }], oldest first
const occupants = new Map();  // key -> Map(uuid -> { lastSeen, timeoutMs })
const polls = new Set();      // open subscribe long-polls: { sub, channels, uuid, cursor, res, timer }

// Appends a message to a channel's buffer and answers every open poll that listens on that channel.
function addMessage(sub, channel, payload, publisher) {
  const tt = nextTimetoken();
  // Field names of com.pubnub.api.models.server.SubscribeMessage / PublishMetaData.
  const msg = { a: '1', b: channel, c: channel, d: payload, f: 0, i: publisher, k: sub, p: { t: String(tt), r: 1 } };
  const k = key(sub, channel);
  if (!buffers.has(k)) buffers.set(k, []);
  const buf = buffers.get(k);
  buf.push({ tt, msg });
  if (buf.length > BUFFER_SIZE) buf.shift();
  for (const poll of polls) {
    if (poll.sub === sub && poll.channels.includes(channel)) finishPoll(poll, newerMessages(poll));
  }
  return tt;
}

function newerMessages(poll) {
  const out = [];
  for (const ch of poll.channels) {
    for (const e of buffers.get(key(poll.sub, ch)) || []) if (e.tt > poll.cursor) out.push(e);
  }
  return out.sort((x, y) => (x.tt < y.tt ? -1 : x.tt > y.tt ? 1 : 0));
}

// Answers a poll with the given entries (SubscribeEnvelope: "t" = cursor, "m" = messages).
function finishPoll(poll, entries) {
  polls.delete(poll);
  clearTimeout(poll.timer);
  seen(poll);
  const t = entries.length ? entries[entries.length - 1].tt : poll.cursor;
  sendJson(poll.res, 200, { t: { t: String(t), r: 1 }, m: entries.map((e) => e.msg) });
}

// ---- presence: events go to "<channel>-pnpres" (PresenceEnvelope fields) ----
const isPresenceChannel = (ch) => ch.endsWith('-pnpres');

function presenceEvent(sub, ch, action, uuid, occupancy) {
  log(`presence ${action} ${uuid} on ${ch} (occupancy ${occupancy})`);
  addMessage(sub, ch + '-pnpres', { action, uuid, occupancy, timestamp: Math.floor(Date.now() / 1000) });
}

function join(sub, ch, uuid, timeoutSec) {
  const k = key(sub, ch);
  if (!occupants.has(k)) occupants.set(k, new Map());
  const here = occupants.get(k);
  const isNew = !here.has(uuid);
  here.set(uuid, { lastSeen: Date.now(), timeoutMs: timeoutSec * 1000 });
  if (isNew) presenceEvent(sub, ch, 'join', uuid, here.size);
}

// action is "leave" (the leave call) or "timeout" (no subscribe renewed within the presence timeout).
function depart(sub, ch, uuid, action) {
  const here = occupants.get(key(sub, ch));
  if (here && here.delete(uuid)) presenceEvent(sub, ch, action, uuid, here.size);
}

// A poll that ends keeps its uuid present on its channels for another presence timeout (never re-adds).
function seen(poll) {
  for (const ch of poll.channels) {
    const o = occupants.get(key(poll.sub, ch))?.get(poll.uuid);
    if (o) o.lastSeen = Date.now();
  }
}

function sweepPresence() {
  const now = Date.now();
  for (const [k, here] of occupants) {
    const slash = k.indexOf('/');
    const sub = k.slice(0, slash), ch = k.slice(slash + 1);
    for (const [uuid, o] of here) {
      const polling = [...polls].some((p) => p.sub === sub && p.uuid === uuid && p.channels.includes(ch));
      if (!polling && now - o.lastSeen > o.timeoutMs) depart(sub, ch, uuid, 'timeout');
    }
  }
}
setInterval(sweepPresence, SWEEP_MS);

// ---- endpoints ----
// GET /v2/subscribe/{sub}/{ch,ch-pnpres}/0?tt=&tr=&heartbeat=&uuid=
function subscribe(res, sub, channels, q) {
  const uuid = q.get('uuid') || '';
  const tt = BigInt(q.get('tt') || '0');
  const handshake = tt === 0n;
  // The handshake's cursor is taken before the join, so a client also receives its own join event.
  const poll = { sub, channels, uuid, cursor: handshake ? nextTimetoken() : tt, res, timer: null };
  for (const ch of channels) if (!isPresenceChannel(ch)) join(sub, ch, uuid, Number(q.get('heartbeat')) || 300);
  if (handshake) return finishPoll(poll, []);
  const ready = newerMessages(poll);
  if (ready.length) return finishPoll(poll, ready);
  polls.add(poll);
  poll.timer = setTimeout(() => finishPoll(poll, []), POLL_SECONDS * 1000);
  res.on('close', () => {            // the client cancelled (unsubscribe, channel change, destroy)
    if (polls.delete(poll)) { clearTimeout(poll.timer); seen(poll); }
  });
}

// GET /publish/{pub}/{sub}/0/{ch}/0/{url-encoded JSON}?seqn=&uuid=  ->  [1,"Sent","<timetoken>"]
function publish(res, sub, ch, raw, q) {
  let payload;
  try { payload = JSON.parse(raw); } catch { return sendJson(res, 400, [0, 'Invalid JSON', String(nextTimetoken())]); }
  const tt = addMessage(sub, ch, payload, q.get('uuid') || undefined);
  sendJson(res, 200, [1, 'Sent', String(tt)]);
}

// GET /v2/presence/sub_key/{sub}/channel/{ch}?uuid=[&disable_uuids=1][&state=1]  (single channel)
function hereNow(res, sub, ch, q) {
  sweepPresence();
  const uuids = [...(occupants.get(key(sub, ch)) || new Map()).keys()];
  const body = { status: 200, message: 'OK', service: 'Presence', occupancy: uuids.length };
  if (q.get('disable_uuids') !== '1') body.uuids = q.get('state') === '1' ? uuids.map((uuid) => ({ uuid })) : uuids;
  sendJson(res, 200, body);
}

// GET /v2/presence/sub-key/{sub}/channel/{ch[,ch]}/leave?uuid=
function leave(res, sub, channels, q) {
  const uuid = q.get('uuid') || '';
  for (const ch of channels) if (!isPresenceChannel(ch)) depart(sub, ch, uuid, 'leave');
  sendJson(res, 200, { status: 200, message: 'OK', action: 'leave', service: 'Presence' });
}

function sendJson(res, status, body) {
  if (res.writableEnded || res.destroyed) return;
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8', 'Content-Length': Buffer.byteLength(text) });
  res.end(text);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://stand-in');
  log(req.method, url.pathname + url.search);
  try {
    const p = url.pathname.split('/').slice(1).map(decodeURIComponent);
    const q = url.searchParams;
    if (req.method === 'GET') {
      if (p[0] === 'v2' && p[1] === 'subscribe' && p.length === 5 && p[4] === '0')
        return subscribe(res, p[2], p[3].split(','), q);
      if (p[0] === 'publish' && p.length >= 7 && p[3] === '0' && p[5] === '0')
        return publish(res, p[2], p[4], p.slice(6).join('/'), q);
      if (p[0] === 'v2' && p[1] === 'presence' && p[2] === 'sub_key' && p[4] === 'channel' && p.length === 6)
        return hereNow(res, p[3], p[5], q);
      if (p[0] === 'v2' && p[1] === 'presence' && p[2] === 'sub-key' && p[4] === 'channel' && p[6] === 'leave' && p.length === 7)
        return leave(res, p[3], p[5].split(','), q);
      if (p[0] === 'time' && p[1] === '0' && p.length === 2)     // also used by start.sh as the health check
        return sendJson(res, 200, [String(nextTimetoken())]);
    }
    sendJson(res, 404, { status: 404, error: true, message: `not handled by the PubNub stand-in: ${req.method} ${url.pathname}` });
  } catch (e) {
    sendJson(res, 400, { status: 400, error: true, message: String(e.message || e) });
  }
});

server.listen(PORT, HOST, () => log(`PubNub stand-in listening on http://${HOST}:${PORT}`));
process.on('SIGTERM', () => { log('SIGTERM, exiting'); process.exit(0); });
