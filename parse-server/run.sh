#!/bin/bash
# run.sh start|stop: starts PostgreSQL (when it is down) and the local Parse server on 127.0.0.1:1337/parse,
# or stops what start started. Needs Debian's postgresql and Node.js 20+.
set -u
cd "$(dirname "$0")"
state=../target/parse-server
mkdir -p $state
read -r pgver pgcluster pgstatus < <(pg_lsclusters -h | awk '{print $1, $2, $4; exit}')

case "${1:-}" in
start)
    if [ "$pgstatus" != online ]; then
        pg_ctlcluster "$pgver" "$pgcluster" start && touch $state/pg-started
    fi
    su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='acr'\"" | grep -q 1 ||
        su postgres -c "psql -qc \"CREATE ROLE acr LOGIN PASSWORD 'acr'\""
    su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='acr_parse'\"" | grep -q 1 ||
        su postgres -c "psql -qc 'CREATE DATABASE acr_parse OWNER acr'"
    [ -d node_modules ] || npm ci --ignore-scripts --no-audit --no-fund >/dev/null
    if ! curl -fs http://127.0.0.1:1337/parse/health >/dev/null; then
        nohup node index.js > $state/server.log 2>&1 &
        echo $! > $state/server.pid
    fi
    for _ in $(seq 60); do
        curl -fs http://127.0.0.1:1337/parse/health >/dev/null && { echo "Parse server up on 127.0.0.1:1337/parse"; exit 0; }
        sleep 0.5
    done
    echo "Parse server did not start:"; tail -20 $state/server.log; exit 1
    ;;
stop)
    [ -f $state/server.pid ] && kill "$(cat $state/server.pid)" 2>/dev/null; rm -f $state/server.pid
    [ -f $state/pg-started ] && pg_ctlcluster "$pgver" "$pgcluster" stop; rm -f $state/pg-started
    ;;
*) echo "usage: $0 start|stop"; exit 2 ;;
esac
