#!/usr/bin/env bash
# Builds the project, starts the stand-ins from stubs/ on loopback, then the server on 127.0.0.1:8899.
# Extra arguments go to the server, e.g. ./start.sh --maxquery.session-token=SECRET
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
JAVA="$JAVA_HOME/bin/java"
FLAGS="--add-opens=java.base/java.nio=ALL-UNNAMED --sun-misc-unsafe-memory-access=allow -Dio.netty.tryReflectionSetAccessible=true"
mvn -B -q install -DskipTests
(cd stubs && mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
CP="stubs/target/stubs-1.6.26-dev.jar:$(cat stubs/target/classpath.txt)"
STATE=${STANDIN_DIR:-/tmp/maxquery-standins}
mkdir -p "$STATE/pages" "$STATE/wheels"

# TLS for the stand-ins that serve https hosts: a fresh key pair "standin" (its SAN covers every name they
# serve) and the server's trust store, the JDK's cacerts plus that certificate. Nothing of it is kept in the repo.
KEYTOOL="$JAVA_HOME/bin/keytool"
rm -f "$STATE/standin-tls.p12" "$STATE/standin-trust.p12" "$STATE/standin.cer"
"$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 -dname CN=standin -storetype PKCS12 \
    -ext SAN=dns:*.maas.aliyuncs.com,dns:dashscope.aliyuncs.com,ip:192.0.2.10,dns:localhost,ip:127.0.0.1 \
    -keystore "$STATE/standin-tls.p12" -storepass changeit
"$KEYTOOL" -exportcert -alias standin -keystore "$STATE/standin-tls.p12" -storepass changeit -file "$STATE/standin.cer"
"$KEYTOOL" -importkeystore -noprompt -srckeystore "$JAVA_HOME/lib/security/cacerts" -srcstorepass changeit \
    -destkeystore "$STATE/standin-trust.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
"$KEYTOOL" -importcert -noprompt -alias standin -file "$STATE/standin.cer" -keystore "$STATE/standin-trust.p12" -storepass changeit

pids=()
standin() { $JAVA $FLAGS -cp "$CP" "$@" >"$STATE/$(echo "$1" | sed 's/.*\.//').log" 2>&1 & pids+=($!); }
standin com.mivelor.stubs.maxcompute.MaxComputeStandIn 18080 "$STATE/maxcompute"
standin com.mivelor.stubs.llm.LlmStandIn 18081
standin com.mivelor.stubs.oss.OssStandIn 18082
standin com.mivelor.stubs.media.MediaStandIn 18083
standin com.mivelor.stubs.websearch.WebSearchStandIn 18084 "$STATE/pages"
standin com.mivelor.stubs.realtime.RealtimeStandIn 18085 "$STATE/standin-tls.p12" 18080
standin com.mivelor.stubs.milvus.MilvusStandIn 19531
standin com.mivelor.stubs.pypi.PyPiStandIn 18086 "$STATE/wheels"
standin com.mivelor.stubs.citywalk.HappyOysterStandIn 18443 "$STATE/citywalk" "$STATE/standin-tls.p12"
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

export PATH="$PWD/stubs/src/main/scripts:$PATH"
export MAXQUERY_OPENCLAW_BIN="$PWD/stubs/src/main/scripts/openclaw"
$JAVA $FLAGS -Dmaxquery.websearch.mcp-url=http://127.0.0.1:18084/mcp \
    "-Djavax.net.ssl.trustStore=$STATE/standin-trust.p12" -Djavax.net.ssl.trustStorePassword=changeit \
    -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=18443 \
    -jar 002_server/target/server-1.6.26-dev.jar \
    --maxquery.maxcompute.openapi-url=http://127.0.0.1:18085 \
    --maxframe.python.path="$PWD/stubs/src/main/python" \
    --maxquery.udf.python.pypi.index-url=http://127.0.0.1:18086/simple/ --maxquery.udf.python.pypi.trusted-host=127.0.0.1 "$@"
