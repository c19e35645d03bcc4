#!/usr/bin/env bash
# Part of the stand-in backend: makes its self-signed certificate, the trust store the app's JVM
# uses, and a hosts file that maps the app's fixed host names to the stand-in's bind address, and
# the TV sources' host to the TV address.
# Usage: certificate.sh <target dir> <bind address> <TV address>
set -euo pipefail
dir=$1 bind=$2 tv=$3
mkdir -p "$dir"
rm -f "$dir/stub-server.p12" "$dir/stub-trust.p12" "$dir/stub.crt"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api-project.example" -ext "SAN=dns:api-project.example,dns:motorista.example,dns:media.example" \
  -keystore "$dir/stub-server.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$dir/stub-server.p12" -storepass changeit -file "$dir/stub.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -keystore "$dir/stub-trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
printf '%s api-project.example motorista.example media.example\n%s tv.example\n' "$bind" "$tv" > "$dir/hosts"
