#!/usr/bin/env bash
# Starts the app: the tenant-API replacement (stubs/tenant-api) as its own process, then Robolectric
# starts the manifest's launcher activity, prints the screen that opened and saves it as a PNG
# under target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -Djavax.net.ssl.trustStore=target/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" tenantapi.TenantApi &
server=$!
trap 'kill $server' EXIT
sleep 3
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
