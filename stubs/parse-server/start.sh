#!/usr/bin/env bash
# Starts the app's Parse backend on this machine, in the background: a throwaway PostgreSQL cluster
# on 127.0.0.1 (run as the postgres user) and the server of index.js on it, at
# http://localhost:1337/parse. `start.sh stop` stops both and removes the cluster.
set -euo pipefail
cd "$(dirname "$0")"
run=${PARSE_RUN_DIR:-/tmp/whatschat-parse}
pgport=${PGPORT:-5439}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

if [ "${1:-}" = stop ]; then
  [ -f "$run/server.pid" ] && kill "$(cat "$run/server.pid")" 2>/dev/null || true
  [ -d "$run/pg" ] && su postgres -c "$pgbin/pg_ctl -D $run/pg -m fast stop" || true
  rm -rf "$run"
  exit 0
fi

rm -rf "$run"
mkdir -p "$run"
chown postgres "$run"
su postgres -c "$pgbin/initdb -D $run/pg -A trust -U postgres" > "$run/initdb.log"
su postgres -c "$pgbin/pg_ctl -D $run/pg -l $run/pg.log -o '-h 127.0.0.1 -p $pgport -k $run' -w start"
"$pgbin/createdb" -h 127.0.0.1 -p "$pgport" -U postgres whatschat

npm ci --no-audit --no-fund
PARSE_DATABASE_URI="postgres://postgres@127.0.0.1:$pgport/whatschat" nohup node index.js > "$run/server.log" 2>&1 &
echo $! > "$run/server.pid"
for _ in $(seq 60); do
  curl -sf http://localhost:${PORT:-1337}/parse/health > /dev/null && { echo "Parse server up (log: $run/server.log)"; exit 0; }
  sleep 1
done
cat "$run/server.log"
exit 1
