#!/usr/bin/env bash
# Starts the program with its stand-ins: the MongoDB stand-in (stubs/mongo) on the host and port of
# conf/application.conf, the DMS stand-in (stubs/dms) on 127.0.0.1:8000, then the capture server
# (Play, production mode) on http://localhost:9000. Ctrl-C stops all three.
set -euo pipefail
cd "$(dirname "$0")"

mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
trap 'kill $(jobs -p) 2>/dev/null' EXIT

java -cp "$CP" stubs.mongo.MongoStandIn &
java -cp "$CP" stubs.dms.DMSStandIn &

# The program reaches MongoDB while it starts: wait for the stand-in.
host=${MONGODB_HOST:-127.0.0.1}; port=${MONGODB_PORT:-27017}
for _ in $(seq 1 60); do (echo > "/dev/tcp/$host/$port") 2>/dev/null && break; sleep 1; done

java -Dpidfile.path=/dev/null -Dhttp.port="${HTTP_PORT:-9000}" -cp "$CP" play.core.server.ProdServerStart
