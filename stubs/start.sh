#!/usr/bin/env bash
# (Re)starts stubs/StubServer.java on 127.0.0.1:${STUB_PORT:-443} in the background, making its key and
# trust store in target/stubs/ if missing; returns once it answers. "bash stubs/start.sh stop" stops it.
# Clients: -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stubs/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit (curl: --cacert target/stubs/server.pem).
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/stubs PASS=changeit PORT=${STUB_PORT:-443}
HOSTS=$(cut -d' ' -f2- stubs/hosts)
mkdir -p "$OUT"

stop() {
  [ -f "$OUT/server.pid" ] || return 0
  local pid; pid=$(cat "$OUT/server.pid")
  # Only a process that is really our server (the pid may have been reused).
  if ps -p "$pid" -o args= 2>/dev/null | grep -q StubServer.java; then
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f "$OUT/server.pid"
}
if [ "${1:-}" = stop ]; then stop; echo "stubs stopped"; exit 0; fi

if [ ! -f "$OUT/server.p12" ]; then
  rm -f "$OUT/server.pem" "$OUT/truststore.p12"
  SAN="$(printf 'dns:%s,' $HOSTS)dns:localhost,ip:127.0.0.1"
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stub servers" \
    -ext "SAN=$SAN" -storetype PKCS12 -keystore "$OUT/server.p12" -storepass $PASS -keypass $PASS
fi
[ -f "$OUT/server.pem" ] || keytool -exportcert -rfc -alias stubs -keystore "$OUT/server.p12" -storepass $PASS -file "$OUT/server.pem"
[ -f "$OUT/truststore.p12" ] || keytool -importcert -noprompt -alias stubs -file "$OUT/server.pem" \
  -storetype PKCS12 -keystore "$OUT/truststore.p12" -storepass $PASS

stop
nohup java stubs/StubServer.java "$OUT/server.p12" $PASS "$PORT" >"$OUT/server.log" 2>&1 &
PID=$!
echo $PID >"$OUT/server.pid"
for _ in $(seq 150); do
  if curl -sf -o /dev/null --cacert "$OUT/server.pem" --resolve "relay.example:$PORT:127.0.0.1" \
      "https://relay.example:$PORT/directos.json"; then
    echo "stubs up on 127.0.0.1:$PORT (pid $PID, log $OUT/server.log)"; exit 0
  fi
  kill -0 $PID 2>/dev/null || { echo "stub server died:" >&2; cat "$OUT/server.log" >&2; exit 1; }
  sleep 0.2
done
echo "stub server did not answer in 30 s" >&2; exit 1
