CREATE TABLE IF NOT EXISTS jaeger_v1_datacenter3.tracesshort (
    traceid text PRIMARY KEY, sessionid text, servicessequence text, starttime text);
CREATE TABLE IF NOT EXISTS jaeger_v1_datacenter3.traceslong (
    traceid text PRIMARY KEY, sessionid text, servicessequence text, starttime text);
CREATE TRIGGER IF NOT EXISTS summary ON jaeger_v1_datacenter3.traces USING 'len.rei.TriggerImpl';
