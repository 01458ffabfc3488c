#!/usr/bin/env bash
# Stand-in for the PubNub network, written from the app's calls: starts server.js (Node built-ins
# only) in the background on 127.0.0.1, waits until it answers, and prints its origin
# ("127.0.0.1:<port>", the value for PNConfiguration.setOrigin) on stdout. Exits non-zero if it
# cannot start.
# Env knobs (all optional):
#   PUBNUB_PORT          port                                   (default 8085)
#   PUBNUB_RUN_DIR       pid file + log, wiped on start          (default /tmp/nanoapp-pubnub)
#   PUBNUB_POLL_SECONDS  how long a subscribe long-poll is held  (default 280)
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${PUBNUB_RUN_DIR:-/tmp/nanoapp-pubnub}"
export PUBNUB_PORT="${PUBNUB_PORT:-8085}"
log() { printf '[pubnub start.sh %s] %s\n' "$(date +%T)" "$*" >&2; }

command -v node >/dev/null || { log "node is not installed"; exit 1; }
"$HERE/stop.sh" >/dev/null 2>&1 || true          # stop a leftover of a previous run
rm -rf "$RUN_DIR"
mkdir -p "$RUN_DIR"

nohup node "$HERE/server.js" >"$RUN_DIR/server.log" 2>&1 </dev/null &
echo $! >"$RUN_DIR/server.pid"

# Ready when this process has logged that it listens (so another server already on the port does not
# count) and GET /time/0 answers 200 (node does the check, so curl is not needed).
for _ in $(seq 1 100); do
  if ! kill -0 "$(cat "$RUN_DIR/server.pid")" 2>/dev/null; then
    log "the PubNub stand-in died:"; cat "$RUN_DIR/server.log" >&2; exit 1
  fi
  if grep -q "listening on" "$RUN_DIR/server.log" && node -e '
      require("http").get({ host: "127.0.0.1", port: process.env.PUBNUB_PORT, path: "/time/0", timeout: 500 },
        (r) => process.exit(r.statusCode === 200 ? 0 : 1)).on("error", () => process.exit(1))' 2>/dev/null; then
    log "PubNub stand-in up on 127.0.0.1:$PUBNUB_PORT (pid $(cat "$RUN_DIR/server.pid"), log $RUN_DIR/server.log)"
    echo "127.0.0.1:$PUBNUB_PORT"
    exit 0
  fi
  sleep 0.1
done
log "the PubNub stand-in did not answer within 10s"; tail -50 "$RUN_DIR/server.log" >&2
"$HERE/stop.sh" >/dev/null 2>&1 || true
exit 1
