#!/usr/bin/env bash
# Usage: stubs/run.sh <command> [args...]
# Starts the stand-ins the app talks to (Parse Server on a private PostgreSQL, the PubNub
# stand-in) from scratch, runs the command, and always stops them again (trap), returning the
# command's exit code.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
trap '"$HERE/pubnub/stop.sh"; "$HERE/parse-server/stop.sh" || echo "stop.sh reported a problem" >&2' EXIT
trap 'exit 130' INT TERM
echo "parse-server up at $("$HERE/parse-server/start.sh")" >&2
echo "PubNub stand-in up at $("$HERE/pubnub/start.sh")" >&2
"$@"
