#!/usr/bin/env bash
# Stand-in for the app's update host: serves DIR over HTTPS on localhost:PORT with
# `openssl s_server -WWW` until stopped, under a self-signed certificate for localhost.
# Usage: stubs/bundle-server.sh DIR PORT
set -e
dir=${1:?usage: bundle-server.sh DIR PORT}
port=${2:?usage: bundle-server.sh DIR PORT}
keys="$(cd "$(dirname "$0")/.." && pwd)/target/bundle-server"
mkdir -p "$keys"
rm -f "$keys/truststore.p12"
openssl req -x509 -newkey rsa:2048 -nodes -days 1 -subj /CN=localhost \
  -addext subjectAltName=DNS:localhost -keyout "$keys/key.pem" -out "$keys/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias localhost -file "$keys/cert.pem" \
  -keystore "$keys/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
echo "trust store: $keys/truststore.p12 (PKCS12, password changeit)"
cd "$dir"
exec openssl s_server -quiet -accept "$port" -cert "$keys/cert.pem" -key "$keys/key.pem" -WWW
