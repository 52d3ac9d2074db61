#!/usr/bin/env bash
# Starts the stand-in game server on 127.0.0.1:<port> and the game in MicroEmulator's window,
# pointed at it. Stops the server when the window is closed.
set -euo pipefail
cd "$(dirname "$0")"
port="${1:-8480}"
mvn -B -q compile
java -cp target/classes StandInServer "$port" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q exec:exec -Dgateway="127.0.0.1:$port"
