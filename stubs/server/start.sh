#!/bin/sh
# Starts the STAND-IN server (stubs/server/StandInServer.java), not the real NOVA service:
# sign-in and licence stand-ins, billing that always answers unpaid, and a local update feed.
# Usage: stubs/server/start.sh [OUT_DIR]   (default target/stand-in; port: STAND_IN_PORT, default 443)
# Makes once, in OUT_DIR: a self-signed certificate for releases.example (server.p12), a trust store
# holding it (trust.p12) and a hosts file for -Djdk.net.hosts.file: releases.example (and localhost) to this machine.
# Starts the server in the background (pid in OUT_DIR/server.pid, log in OUT_DIR/server.log) and
# prints the JVM flags clients need; they are also written to OUT_DIR/server.args.
# Stop it with: kill "$(cat OUT_DIR/server.pid)"
set -e
cd "$(dirname "$0")/../.."
OUT=${1:-target/stand-in}
PORT=${STAND_IN_PORT:-443}
HOST=${STAND_IN_HOST:-127.0.0.1}
PASS=stand-in
mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)
if [ ! -f "$OUT/trust.p12" ]; then
  rm -f "$OUT/server.p12" "$OUT/server.pem"
  keytool -genkeypair -alias releases -keyalg RSA -keysize 2048 -validity 3650 -dname CN=releases.example \
    -ext SAN=dns:releases.example -storetype PKCS12 -keystore "$OUT/server.p12" -storepass $PASS -keypass $PASS
  keytool -exportcert -rfc -alias releases -keystore "$OUT/server.p12" -storepass $PASS -file "$OUT/server.pem"
  keytool -importcert -noprompt -alias releases -file "$OUT/server.pem" -storetype PKCS12 \
    -keystore "$OUT/trust.p12" -storepass $PASS
fi
printf '%s releases.example\n127.0.0.1 localhost\n' "$HOST" > "$OUT/hosts"
if [ -f "$OUT/server.pid" ] && kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then
  kill "$(cat "$OUT/server.pid")"; sleep 1
fi
nohup java -Dstandin.host="$HOST" stubs/server/StandInServer.java "$PORT" "$OUT/server.p12" $PASS \
  src/main/AndroidManifest.xml > "$OUT/server.log" 2>&1 &
echo $! > "$OUT/server.pid"
i=0
until grep -q "listening" "$OUT/server.log"; do
  i=$((i + 1))
  if [ $i -gt 120 ] || ! kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then
    echo "stand-in server did not start:" >&2; cat "$OUT/server.log" >&2; exit 1
  fi
  sleep 0.5
done
ARGS="-Djdk.net.hosts.file=$OUT/hosts -Djavax.net.ssl.trustStore=$OUT/trust.p12 -Djavax.net.ssl.trustStorePassword=$PASS"
echo "$ARGS" > "$OUT/server.args"
echo "$ARGS"
