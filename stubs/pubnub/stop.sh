#!/usr/bin/env bash
# Stand-in for the PubNub network, written from the app's calls: stops the server.js started by
# start.sh (pid file under $PUBNUB_RUN_DIR, default /tmp/nanoapp-pubnub) and removes its run dir.
# KEEP_RUN_DIR=1 keeps the run dir (server.log) for inspection.
set -u
RUN_DIR="${PUBNUB_RUN_DIR:-/tmp/nanoapp-pubnub}"
PIDFILE="$RUN_DIR/server.pid"
rc=0
if [ -f "$PIDFILE" ]; then
  pid="$(cat "$PIDFILE")"
  if kill -0 "$pid" 2>/dev/null; then
    kill -TERM "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    if kill -0 "$pid" 2>/dev/null; then echo "PubNub stand-in $pid ignored SIGTERM, killing" >&2; kill -KILL "$pid"; rc=1; fi
  fi
  rm -f "$PIDFILE"
fi
[ "${KEEP_RUN_DIR:-0}" = 1 ] || rm -rf "$RUN_DIR"
exit $rc
