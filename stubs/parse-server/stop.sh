#!/usr/bin/env bash
# Stops the stand-in backend (parse-server and the private postgres started by start.sh); removes state.
# KEEP_RUN_DIR=1 keeps $PARSE_RUN_DIR (logs, mail.log, files) for inspection.
set -u
RUN_DIR="${PARSE_RUN_DIR:-/tmp/nanoapp-parse}"
PG_BIN=/usr/lib/postgresql/15/bin
PIDFILE="$RUN_DIR/parse/server.pid"
rc=0
if [ -f "$PIDFILE" ]; then
  pid="$(cat "$PIDFILE")"
  if kill -0 "$pid" 2>/dev/null; then
    kill -TERM "$pid"
    for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    if kill -0 "$pid" 2>/dev/null; then echo "parse-server $pid ignored SIGTERM, killing" >&2; kill -KILL "$pid"; rc=1; fi
  fi
  rm -f "$PIDFILE"
fi
if [ -f "$RUN_DIR/pg/data/postmaster.pid" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$RUN_DIR/pg/data" -m fast -w -t 30 stop >/dev/null || rc=1
  else
    "$PG_BIN/pg_ctl" -D "$RUN_DIR/pg/data" -m fast -w -t 30 stop >/dev/null || rc=1
  fi
fi
[ "${KEEP_RUN_DIR:-0}" = 1 ] || rm -rf "$RUN_DIR"
exit $rc
