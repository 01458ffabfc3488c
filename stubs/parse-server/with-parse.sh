#!/usr/bin/env bash
# Usage: ./with-parse.sh <command> [args...]
# Starts the stand-in backend (postgres + parse-server) from scratch, runs the command with PARSE_URL
# exported, and always tears everything down (trap), returning the command's exit code.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
trap '"$HERE/stop.sh" || echo "stop.sh reported a problem" >&2' EXIT
trap 'exit 130' INT TERM
PARSE_URL="$("$HERE/start.sh")"
export PARSE_URL
echo "parse-server up at $PARSE_URL" >&2
"$@"
