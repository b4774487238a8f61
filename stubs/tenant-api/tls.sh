#!/usr/bin/env bash
# Replacement of the tenant API for running the app here: makes the TLS settings that send the
# app's API hosts to it. Writes, in the directory given (default target/tls):
#   server.p12      key pair of the replacement server (certificate names all hosts below, 127.0.0.1)
#   truststore.p12  that certificate, for -Djavax.net.ssl.trustStore
#   hosts           those host names on the loopback address given second (default 127.0.0.1),
#                   for -Djdk.net.hosts.file
# All three use the password "changeit". Files already made are kept.
set -euo pipefail

dir="${1:-target/tls}"
ip="${2:-127.0.0.1}"
hosts=(api.visitor-host.example api.guestdesk.example api.tenant-service.example
       api.visitordesk.example api.feedbackhost.example api.checkin-service.example)
line="$ip ${hosts[*]}"

mkdir -p "$dir"
if [[ -s "$dir/server.p12" && -s "$dir/truststore.p12" ]]; then
    echo "$line" > "$dir/hosts"
    exit 0
fi

rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt" "$dir/hosts"
san="ip:127.0.0.1,dns:localhost"
for h in "${hosts[@]}"; do san="$san,dns:$h"; done

keytool -genkeypair -alias tenant-api -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=${hosts[0]}, O=Tenant API replacement" -ext "SAN=$san" \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias tenant-api -keystore "$dir/server.p12" -storepass changeit \
    -file "$dir/server.crt"
keytool -importcert -noprompt -alias tenant-api -file "$dir/server.crt" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
echo "$line" > "$dir/hosts"
echo "tls.sh: made $dir/server.p12, $dir/truststore.p12 and $dir/hosts"
