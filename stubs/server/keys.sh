#!/bin/bash
# Makes, when absent, the backend stand-in's self-signed key store <dir>/server.jks (every host
# name of stubs/hosts in its SAN) and the trust store <dir>/stubs.jks holding its certificate
# (passwords changeit), plus <dir>/stubs.pem for curl --cacert.
set -e
dir=${1:?usage: keys.sh <dir>}
mkdir -p "$dir"
[ -f "$dir/server.jks" ] && [ -f "$dir/stubs.jks" ] && exit 0
rm -f "$dir/server.jks" "$dir/stubs.jks" "$dir/stubs.pem"
hosts=$(grep -v '^#' "$(dirname "$0")/../hosts" | awk '{for (i = 2; i <= NF; i++) print $i}' | grep -v '^localhost$')
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.tvchannel.example" \
	-ext "SAN=${san%,}" -keystore "$dir/server.jks" -storetype JKS -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -rfc -alias server -keystore "$dir/server.jks" -storepass changeit -file "$dir/stubs.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file "$dir/stubs.pem" -keystore "$dir/stubs.jks" -storetype JKS \
	-storepass changeit >/dev/null 2>&1
