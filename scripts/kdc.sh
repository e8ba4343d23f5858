#!/usr/bin/env bash
# Throwaway MIT Kerberos KDC for the tests: realm SECURITY.TEST on 127.0.0.1:18888 (UDP and TCP),
# all files under target/kdc/. Usage: scripts/kdc.sh start|stop
# Principals: alice (alice-pw), bob (bob-pw, +requires_preauth, random salts that only the KDC's etype
# info gives), host/localhost (keys in service.keytab).
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH=$PATH:/usr/sbin:/sbin
DIR=$PWD/target/kdc
REALM=SECURITY.TEST
PORT=18888
ENCTYPES="aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96"
export KRB5_CONFIG=$DIR/krb5.conf KRB5_KDC_PROFILE=$DIR/kdc.conf
mkdir -p "$DIR"
exec 9>"$DIR/.lock"
flock 9

running() { [ -f "$DIR/kdc.pid" ] && kill -0 "$(cat "$DIR/kdc.pid")" 2>/dev/null; }

case "${1:-}" in
start)
    running && exit 0
    find "$DIR" -mindepth 1 ! -name .lock -delete
    cat > "$DIR/krb5.conf" <<EOF
[libdefaults]
    default_realm = $REALM
    dns_lookup_kdc = false
    dns_lookup_realm = false
    rdns = false
    default_tkt_enctypes = $ENCTYPES
    default_tgs_enctypes = $ENCTYPES
    permitted_enctypes = $ENCTYPES

[realms]
    $REALM = {
        kdc = 127.0.0.1:$PORT
    }
EOF
    cat > "$DIR/kdc.conf" <<EOF
[kdcdefaults]
    kdc_ports = 127.0.0.1:$PORT
    kdc_tcp_ports = 127.0.0.1:$PORT

[realms]
    $REALM = {
        database_name = $DIR/principal
        key_stash_file = $DIR/stash
        supported_enctypes = ${ENCTYPES// /:normal }:normal
    }

[logging]
    kdc = FILE:$DIR/kdc.log
EOF
    kdb5_util create -s -r $REALM -P master-pw > "$DIR/setup.log" 2>&1
    kadmin.local -r $REALM -q "addprinc -pw alice-pw alice" >> "$DIR/setup.log" 2>&1
    kadmin.local -r $REALM -q "addprinc -pw bob-pw -e aes256-cts-hmac-sha1-96:special,aes128-cts-hmac-sha1-96:special +requires_preauth bob" >> "$DIR/setup.log" 2>&1
    kadmin.local -r $REALM -q "addprinc -randkey host/localhost" >> "$DIR/setup.log" 2>&1
    kadmin.local -r $REALM -q "ktadd -k $DIR/service.keytab host/localhost" >> "$DIR/setup.log" 2>&1
    krb5kdc -n -P "$DIR/kdc.pid" 9>&- > "$DIR/kdc.out" 2>&1 &
    for _ in $(seq 50); do
        if running && grep -q 'commencing operation' "$DIR/kdc.log" 2>/dev/null; then exit 0; fi
        sleep 0.1
    done
    echo "krb5kdc did not start, see $DIR/kdc.log" >&2
    exit 1
    ;;
stop)
    if running; then
        kill "$(cat "$DIR/kdc.pid")"
    fi
    rm -f "$DIR/kdc.pid"
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
