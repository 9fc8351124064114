-- Stand-in for the part of Jaeger's own Cassandra schema that the trigger hangs on.
CREATE KEYSPACE IF NOT EXISTS jaeger_v1_datacenter3
    WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE TABLE IF NOT EXISTS jaeger_v1_datacenter3.traces (
    trace_id blob, span_id bigint, span_hash bigint, PRIMARY KEY (trace_id, span_id, span_hash));
