#!/usr/bin/env bash
# Stand-in backend for the app: starts a throw-away PostgreSQL 15 (+PostGIS) cluster and the real
# parse-server (index.js), from scratch.
# Run as root (CI) or as a normal user who can run initdb (then no apt step).
# Env knobs (all optional):
#   PARSE_RUN_DIR  state dir, wiped on start       (default /tmp/nanoapp-parse; when run as
#                  root it must be traversable by the 'postgres' user)
#   PG_PORT        private postgres port           (default 54329)
#   PARSE_PORT     parse-server port               (default 1337)
#   PARSE_APP_ID / PARSE_MASTER_KEY                (default myAppId / myMasterKey)
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${PARSE_RUN_DIR:-/tmp/nanoapp-parse}"
PG_PORT="${PG_PORT:-54329}"
PARSE_PORT="${PARSE_PORT:-1337}"
PG_VER=15
PG_BIN="/usr/lib/postgresql/$PG_VER/bin"
DB_NAME=parse DB_USER=parse DB_PASS=parse

log() { printf '[start.sh %s] %s\n' "$(date +%T)" "$*" >&2; }

# ---- 1. Debian packages (only if missing) --------------------------------
need=()
[ -x "$PG_BIN/initdb" ] || need+=("postgresql-$PG_VER")
[ -f "/usr/share/postgresql/$PG_VER/extension/postgis.control" ] || need+=("postgresql-$PG_VER-postgis-3")
command -v curl >/dev/null || need+=(curl)
command -v node >/dev/null || need+=(nodejs npm)   # NB: Debian's nodejs is 18.x, see check below
if [ "${#need[@]}" -gt 0 ]; then
  [ "$(id -u)" = 0 ] || { log "missing packages ${need[*]} and not root"; exit 1; }
  log "apt-get install ${need[*]}"
  # don't let postgresql-common create/start the default 'main' cluster on 5432
  mkdir -p /etc/postgresql-common/createcluster.d
  echo 'create_main_cluster = false' > /etc/postgresql-common/createcluster.d/no-main-cluster.conf
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "${need[@]}" >/dev/null
fi

# parse-server 9.x needs Node >=20.19 <21 | >=22.13 <23 | >=24.11 <25. Debian bookworm's own
# nodejs is 18.20.4 (too old for 9.x; parse-server 8.6.x would accept it).
node -e '
  const [a,b]=process.versions.node.split(".").map(Number);
  const ok=(a===20&&b>=19)||(a===22&&b>=13)||(a===24&&b>=11);
  if(!ok){console.error("Node "+process.versions.node+" is not supported by parse-server 9.x");process.exit(1)}' || exit 1

# ---- 2. fresh state dir + private postgres cluster ------------------------
"$HERE/stop.sh" >/dev/null 2>&1 || true        # stop leftovers of a previous run
rm -rf "$RUN_DIR"
mkdir -p "$RUN_DIR/pg" "$RUN_DIR/parse"
chmod 755 "$RUN_DIR"
PGDATA="$RUN_DIR/pg/data"
PGSOCK="$RUN_DIR/pg"                               # unix socket dir (not /var/run/postgresql)

if [ "$(id -u)" = 0 ]; then
  chown postgres:postgres "$RUN_DIR/pg"
  as_pg() { runuser -u postgres -- "$@"; }
  as_pg test -w "$RUN_DIR/pg" || {
    log "user postgres cannot reach $RUN_DIR (a parent dir is not world-executable); set PARSE_RUN_DIR=/tmp/<name>"; exit 1; }
else
  as_pg() { "$@"; }
fi

log "initdb $PGDATA"
as_pg "$PG_BIN/initdb" -D "$PGDATA" -U postgres -E UTF8 --locale=C \
  --auth-local=trust --auth-host=scram-sha-256 >"$RUN_DIR/pg/initdb.log"
log "starting postgres on 127.0.0.1:$PG_PORT"
as_pg "$PG_BIN/pg_ctl" -D "$PGDATA" -l "$RUN_DIR/pg/postgres.log" -w -t 60 \
  -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $PGSOCK -c fsync=off -c synchronous_commit=off -c full_page_writes=off" \
  start >/dev/null

psql_su() { as_pg "$PG_BIN/psql" -h "$PGSOCK" -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qAt "$@"; }
psql_su -d postgres -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASS'"
psql_su -d postgres -c "CREATE DATABASE $DB_NAME OWNER $DB_USER"
# PostGIS is only needed for $nearSphere/$withinKilometers etc.; not a trusted
# extension, so the superuser creates it.
psql_su -d "$DB_NAME" -c "CREATE EXTENSION IF NOT EXISTS postgis"

# ---- 3. node deps ----------------------------------------------------------
cd "$HERE"
if [ ! -d node_modules ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
  log "npm ci"
  npm ci --no-audit --no-fund --loglevel=error >"$RUN_DIR/npm-ci.log" 2>&1 || { cat "$RUN_DIR/npm-ci.log" >&2; exit 1; }
fi

# ---- 4. parse-server in the background ------------------------------------
export PARSE_PORT PARSE_HOST=127.0.0.1
export PARSE_DATABASE_URI="postgres://$DB_USER:$DB_PASS@127.0.0.1:$PG_PORT/$DB_NAME"
export PARSE_DATA_DIR="$RUN_DIR/parse"
export PARSE_MAIL_FILE="$RUN_DIR/parse/mail.log"
log "starting parse-server"
t0=$(date +%s.%N)
nohup node "$HERE/index.js" >"$RUN_DIR/parse/server.log" 2>&1 </dev/null &
echo $! >"$RUN_DIR/parse/server.pid"

URL="http://127.0.0.1:$PARSE_PORT/parse"
for _ in $(seq 1 300); do
  if grep -q "parse-server ready" "$RUN_DIR/parse/server.log" && curl -fsS -o /dev/null "$URL/health" 2>/dev/null; then
    t1=$(date +%s.%N)
    log "parse-server healthy after $(echo "$t1 - $t0" | bc 2>/dev/null || awk "BEGIN{print $t1-$t0}")s"
    echo "$URL"
    exit 0
  fi
  if ! kill -0 "$(cat "$RUN_DIR/parse/server.pid")" 2>/dev/null; then
    log "parse-server died:"; cat "$RUN_DIR/parse/server.log" >&2; exit 1
  fi
  sleep 0.1
done
log "parse-server not healthy after 30s"; tail -50 "$RUN_DIR/parse/server.log" >&2; exit 1
