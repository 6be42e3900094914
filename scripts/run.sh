#!/usr/bin/env bash
# Starts what the app needs on 127.0.0.1 (Debian's Samba, the movie API stand-in), then
#   test                       builds and runs all tests,
#   start [SMB root] [API root] starts the app under Robolectric and prints the rows it lists,
# and stops the servers again.
set -euo pipefail
cd "$(dirname "$0")/.."
port=18080
pidfile=/tmp/smblister-moviedb.pid
stop() {
    [ -f $pidfile ] && kill "$(cat $pidfile)" 2>/dev/null || true
    rm -f $pidfile
    bash scripts/samba.sh stop
}
trap stop EXIT
bash scripts/samba.sh start
python3 stubs/moviedb/server.py $port 2>/tmp/smblister-moviedb.log &
echo $! > $pidfile
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
        -Dsmb.root="${2:-smb://127.0.0.1/public/}" -Dtmdb.api.root="${3:-http://127.0.0.1:$port/3/}" ;;
    *) echo "usage: $0 test | start [SMB root] [API root]" >&2; exit 2 ;;
esac
