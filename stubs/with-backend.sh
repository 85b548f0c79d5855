#!/usr/bin/env bash
# Starts the stub back-end (stubs/backend.py, a stand-in for the IPTV back-end), runs the command
# given, then stops the back-end; exits with the command's status.
set -u
cd "$(dirname "$0")/.."
python3 stubs/backend.py &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for _ in $(seq 50); do
  python3 -c 'import socket; socket.create_connection(("127.0.0.1", 443), 1)' 2>/dev/null && break
  sleep 0.2
done
"$@"
