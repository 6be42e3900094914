#!/usr/bin/env bash
# Starts and stops a private Samba (smbd) on 127.0.0.1:445 for tests and local runs.
# Usage: bash scripts/samba.sh start|stop   (as root)
# State folder: ${SMB_STATE_DIR:-/tmp/smblister-samba}; every start gives a fresh, known tree.
set -euo pipefail

STATE="${SMB_STATE_DIR:-/tmp/smblister-samba}"
CONF="$STATE/smb.conf"
PIDDIR="$STATE/run"
SMB_USER=smbuser
SMB_PASS=smbpass1

die() { echo "samba.sh: $*" >&2; exit 1; }

port_open() { (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; }

# Prints the pid in pid file $1 if that process is still the program $2.
live_pid() {
    local pid
    [ -f "$1" ] || return 0
    pid="$(tr -dc '0-9' < "$1")"
    if [ -n "$pid" ] && [ "$(cat "/proc/$pid/comm" 2>/dev/null)" = "$2" ]; then
        echo "$pid"
    fi
}

# Stops smbd and samba-dcerpcd by the pids in their pid files and waits until they are gone.
do_stop() {
    local pids pid i
    pids="$(live_pid "$PIDDIR/smbd.pid" smbd; live_pid "$STATE/smbd.started.pid" smbd;
            live_pid "$PIDDIR/samba-dcerpcd.pid" samba-dcerpcd)"
    pids="$(echo $pids | tr ' ' '\n' | sort -u)"
    [ -n "$pids" ] || return 0
    kill -TERM $pids 2>/dev/null || true
    for i in $(seq 150); do
        [ $i = 100 ] && { kill -KILL $pids 2>/dev/null || true; }
        for pid in $pids; do kill -0 "$pid" 2>/dev/null && break; pid=; done
        [ -z "$pid" ] && return 0
        sleep 0.1
    done
    die "could not stop samba processes: $pids"
}

# Writes $2 bytes of deterministic pseudo-random data (seed $1) to file $3.
sample_bytes() {
    python3 -c 'import random, sys
seed, n = int(sys.argv[1]), int(sys.argv[2])
sys.stdout.buffer.write(random.Random(seed).getrandbits(8 * n).to_bytes(n, "little"))' "$1" "$2" > "$3"
}

make_tree() {
    local pub="$STATE/shares/public" priv="$STATE/shares/private"
    mkdir -p "$pub/Movies" "$pub/TV" "$pub/The Quiet Orbit (2012)" "$priv"
    sample_bytes 1 300000 "$pub/Movies/Harbor.Lights.2004.1080p.mkv"
    cat > "$pub/Movies/Harbor.Lights.2004.1080p.srt" <<'EOF'
1
00:00:01,000 --> 00:00:04,000
The harbor lights are on tonight.

2
00:00:05,000 --> 00:00:08,000
Then the ships will find their way home.
EOF
    sample_bytes 2 100000 "$pub/TV/Copper.Valley.S01E02.720p.mkv"
    sample_bytes 3 50000 "$pub/The Quiet Orbit (2012)/orbit.mkv"
    sample_bytes 4 20000 "$pub/Unknown.Film.1950.avi"
    printf 'Sample notes for the public share.\nLine two.\nLine three.\n' > "$pub/notes.txt"
    printf 'This is the secret file of the private share.\n' > "$priv/secret.txt"
    chmod -R a+rwX "$STATE/shares"
    chown -R "$SMB_USER:" "$priv"
}

write_conf() {
    cat > "$CONF" <<EOF
[global]
    server role = standalone server
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = NT1
    map to guest = Bad User
    guest account = nobody
    passdb backend = tdbsam
    private dir = $STATE/private
    state directory = $STATE/state
    lock directory = $STATE/lock
    cache directory = $STATE/cache
    pid directory = $PIDDIR
    ncalrpc dir = $STATE/ncalrpc
    log file = $STATE/log/smbd.log
    log level = 1
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = yes

[public]
    path = $STATE/shares/public
    guest ok = yes
    read only = no
    create mask = 0666
    directory mask = 0777

[private]
    path = $STATE/shares/private
    valid users = $SMB_USER
    guest ok = no
    read only = no
EOF
}

do_start() {
    [ "$(id -u)" = 0 ] || die "run as root"
    [ -x /usr/sbin/smbd ] || die "/usr/sbin/smbd not found (install the samba package)"
    do_stop
    port_open && die "port 445 on 127.0.0.1 is already in use by another program"
    rm -rf "$STATE"
    mkdir -p "$STATE"/{private,state,lock,cache,run,ncalrpc,log}
    chmod 0755 "$STATE"
    id -u "$SMB_USER" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$SMB_USER"
    make_tree
    write_conf
    local out
    out="$(printf '%s\n%s\n' "$SMB_PASS" "$SMB_PASS" | smbpasswd -c "$CONF" -a -s "$SMB_USER" 2>&1)" \
        || die "smbpasswd failed: $out"

    /usr/sbin/smbd --foreground --debug-stdout --configfile="$CONF" \
        < /dev/null > "$STATE/log/smbd.out" 2>&1 &
    local pid=$! i
    echo "$pid" > "$STATE/smbd.started.pid"
    for i in $(seq 150); do
        kill -0 "$pid" 2>/dev/null || { tail -n 20 "$STATE/log/smbd.out" >&2; die "smbd exited at start"; }
        port_open && break
        sleep 0.1
    done
    if ! port_open; then
        tail -n 20 "$STATE/log/smbd.out" >&2
        do_stop
        die "smbd did not answer on 127.0.0.1:445 within 15 s"
    fi
    echo "samba: smbd (pid $pid) on 127.0.0.1:445 serving //127.0.0.1/public (guest) and //127.0.0.1/private (user $SMB_USER, password $SMB_PASS); state in $STATE"
}

case "${1:-}" in
    start) do_start ;;
    stop) do_stop ;;
    *) die "usage: $0 start|stop" ;;
esac
