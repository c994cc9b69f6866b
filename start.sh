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

pids=()
standin() { $JAVA $FLAGS -cp "$CP" "$@" >"$STATE/$(echo "$1" | sed 's/.*\.//').log" 2>&1 & pids+=($!); }
standin com.mivelor.stubs.maxcompute.MaxComputeStandIn 18080 "$STATE/maxcompute"
standin com.mivelor.stubs.llm.LlmStandIn 18081
standin com.mivelor.stubs.oss.OssStandIn 18082
standin com.mivelor.stubs.media.MediaStandIn 18083
standin com.mivelor.stubs.websearch.WebSearchStandIn 18084 "$STATE/pages"
standin com.mivelor.stubs.realtime.RealtimeStandIn 18085
standin com.mivelor.stubs.milvus.MilvusStandIn 19531
standin com.mivelor.stubs.pypi.PyPiStandIn 18086 "$STATE/wheels"
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

export PATH="$PWD/stubs/src/main/scripts:$PATH"
export MAXQUERY_OPENCLAW_BIN="$PWD/stubs/src/main/scripts/openclaw"
$JAVA $FLAGS -Dmaxquery.websearch.mcp-url=http://127.0.0.1:18084/mcp \
    -jar 002_server/target/server-1.6.26-dev.jar \
    --maxquery.maxcompute.openapi-url=http://127.0.0.1:18080 \
    --maxframe.python.path="$PWD/stubs/src/main/python" \
    --maxquery.udf.python.pypi.index-url=http://127.0.0.1:18086/simple/ --maxquery.udf.python.pypi.trusted-host=127.0.0.1 "$@"
