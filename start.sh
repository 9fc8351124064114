#!/usr/bin/env bash
# Builds the jar, starts the Jaeger stand-in on a traces folder ($1, default traces) and one
# Cassandra 3.11 node in the foreground that loads the trigger from target/.
set -e
cd "$(dirname "$0")"
traces=${1:-traces}
mvn -B -q package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath
mkdir -p "$traces"
java stubs/JaegerQuery.java "$traces" &
trap 'kill $!' EXIT
java @conf/jvm.args -cp "$(cat target/classpath)" org.apache.cassandra.service.CassandraDaemon
