#!/usr/bin/env bash
# Starts the stand-in chat server (Debian's Prosody, config beside this file) on 127.0.0.1:15222
# unless it is up, and makes the accounts alice@gmail.com and bob@gmail.com, password "secret".
# "start.sh stop" stops it.
set -e
here=$(cd "$(dirname "$0")" && pwd)
run="$here/../../target/prosody"
cfg="$run/prosody.cfg.lua"
up() { (exec 3<>/dev/tcp/127.0.0.1/15222) 2>/dev/null; }
if [ "$1" = stop ]; then
  [ -f "$run/prosody.pid" ] && kill "$(cat "$run/prosody.pid")" 2>/dev/null || true
  exit 0
fi
mkdir -p "$run/data" "$run/certs"
sed "s|@RUN@|$run|g" "$here/prosody.cfg.lua" > "$cfg"
if ! up; then
  prosody --config "$cfg" -D
  for i in $(seq 100); do up && break; sleep 0.1; done
  up || { echo "prosody did not start; see $run/prosody.log" >&2; exit 1; }
fi
for account in alice bob; do prosodyctl --config "$cfg" register "$account" gmail.com secret; done
