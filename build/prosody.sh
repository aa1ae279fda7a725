#!/usr/bin/env bash
# Starts (or stops) Debian's prosody on 127.0.0.1:5222 with the repo's config; data, certificate and
# trust store under target/.
# Usage: build/prosody.sh start|stop
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
dir=$root/target/prosody
case "${1:-start}" in
  start)
    mkdir -p "$dir/data"
    sed "s|@DIR@|$dir|g" "$root/build/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
    if [ ! -f "$dir/truststore.p12" ]; then   # its certificate, and the trust store the JVM's tests and start read
      openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -keyout "$dir/localhost.key" -out "$dir/localhost.crt" 2>/dev/null
      keytool -importcert -noprompt -alias localhost -file "$dir/localhost.crt" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    fi
    if [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; then exit 0; fi
    prosody --config "$dir/prosody.cfg.lua" -D
    for _ in $(seq 50); do
      (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
      sleep 0.2
    done
    echo "prosody did not start; see $dir/prosody.err" >&2; exit 1 ;;
  stop)
    [ -f "$dir/prosody.pid" ] && kill "$(cat "$dir/prosody.pid")" 2>/dev/null || true ;;
esac
