#!/usr/bin/env bash
# Starts the Cassandra server (cassandra-all from Maven Central, its own JVM and classpath) on
# 127.0.0.1:9042 with storage under cassandra/run, waits until CQL answers, then applies the
# schema src/main/resources/schema.cql. "bin/cassandra.sh stop" stops it; "bin/cassandra.sh cql X"
# runs the CQL file or text X on it and prints the rows that come back.
set -eu
cd "$(dirname "$0")/.."
run=$PWD/cassandra/run
mkdir -p "$run"
if [ "${1:-start}" = stop ]; then
	[ -f "$run/pid" ] && kill "$(cat "$run/pid")" 2>/dev/null || true
	rm -f "$run/pid"
	exit 0
fi
if [ ! -s "$run/classpath" ]; then
	mvn -B -q -f cassandra/pom.xml dependency:build-classpath -Dmdep.outputFile="$run/classpath"
fi
cp=$(cat "$run/classpath")
log="-Dlogback.configurationFile=$PWD/cassandra/logback.xml"
cql_answers() { java $log -cp "$cp" cassandra/RunCql.java 2>/dev/null; }
if [ "${1:-start}" = cql ]; then
	exec java $log -cp "$cp" cassandra/RunCql.java "$2"
fi
if ! cql_answers; then
	cat > "$run/cassandra.yaml" <<YAML
cluster_name: premediation
num_tokens: 1
partitioner: org.apache.cassandra.dht.Murmur3Partitioner
commitlog_sync: periodic
commitlog_sync_period: 10000ms
seed_provider:
  - class_name: org.apache.cassandra.locator.SimpleSeedProvider
    parameters:
      - seeds: "127.0.0.1:7000"
listen_address: 127.0.0.1
rpc_address: 127.0.0.1
storage_port: 7000
native_transport_port: 9042
start_native_transport: true
endpoint_snitch: SimpleSnitch
data_file_directories: [$run/data]
commitlog_directory: $run/commitlog
saved_caches_directory: $run/saved_caches
hints_directory: $run/hints
cdc_raw_directory: $run/cdc_raw
YAML
	opens=""
	for p in java.lang java.lang.module java.lang.reflect java.io java.math java.net java.nio java.util \
		java.util.concurrent java.util.concurrent.atomic jdk.internal.loader jdk.internal.ref \
		jdk.internal.reflect jdk.internal.math jdk.internal.module jdk.internal.util.jar sun.nio.ch; do
		opens="$opens --add-opens=java.base/$p=ALL-UNNAMED"
	done
	nohup java -Xms512m -Xmx1g -XX:+UseG1GC -Djdk.attach.allowAttachSelf=true \
		--add-exports=java.base/jdk.internal.misc=ALL-UNNAMED --add-exports=java.base/jdk.internal.ref=ALL-UNNAMED \
		--add-exports=java.base/sun.nio.ch=ALL-UNNAMED --add-exports=java.base/java.lang.ref=ALL-UNNAMED \
		--add-exports=java.management.rmi/com.sun.jmx.remote.internal.rmi=ALL-UNNAMED \
		--add-exports=java.rmi/sun.rmi.registry=ALL-UNNAMED --add-exports=java.rmi/sun.rmi.server=ALL-UNNAMED \
		--add-exports=java.sql/java.sql=ALL-UNNAMED --add-exports=jdk.unsupported/sun.misc=ALL-UNNAMED \
		--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED $opens \
		-Dcassandra.config=file://$run/cassandra.yaml -Dcassandra.storagedir=$run -Dcassandra-foreground=yes \
		-Dcassandra.skip_wait_for_gossip_to_settle=0 -Dcassandra.ring_delay_ms=100 \
		$log -cp "$cp" org.apache.cassandra.service.CassandraDaemon > "$run/cassandra.log" 2>&1 &
	echo $! > "$run/pid"
	for i in $(seq 1 90); do
		sleep 2
		if cql_answers; then break; fi
		if ! kill -0 "$(cat "$run/pid")" 2>/dev/null || [ "$i" = 90 ]; then
			echo "Cassandra did not start, see $run/cassandra.log" >&2
			tail -30 "$run/cassandra.log" >&2
			exit 1
		fi
	done
fi
java $log -cp "$cp" cassandra/RunCql.java src/main/resources/schema.cql > "$run/schema.log" 2>&1 ||
	{ tail -30 "$run/schema.log" >&2; exit 1; }
echo "Cassandra answers on 127.0.0.1:9042 with the schema applied"
