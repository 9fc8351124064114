/*
 * Cassandra trigger that takes each written partition's key as a trace ID and fetches that trace
 * over HTTP through RequestJaeger. It condenses the trace with PreprocessedTrace and returns
 * mutations that write the same summary row into two tables of a fixed keyspace. An empty returned
 * collection adds no extra writes.
 */
package len.rei;

import java.util.Collection;
import java.util.LinkedList;

import len.rei.models.PreprocessedTrace;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.db.Mutation;
import org.apache.cassandra.db.partitions.Partition;
import org.apache.cassandra.db.partitions.PartitionUpdate;
import org.apache.cassandra.triggers.ITrigger;
import org.apache.log4j.Logger;

public class TriggerImpl implements ITrigger
{
    
    private static final Logger logger = Logger.getLogger(TriggerImpl.class);

    @Override
    public Collection<Mutation> augment(Partition update)
    {
        String jaegerKeyspace = "jaeger_v1_datacenter3";
        String tracesshortTable = "tracesshort";
        String traceslongTable = "traceslong";

        Collection<Mutation> collection = new LinkedList<>();

        CFMetaData tracesshortMetadata = Schema.instance.getCFMetaData(jaegerKeyspace, tracesshortTable);
        CFMetaData traceslongMetadata = Schema.instance.getCFMetaData(jaegerKeyspace, traceslongTable);

        // The partition key is rendered as text by the table's key validator, then appended to the
        // query path as the trace ID to look up.
        String pk = update.metadata().getKeyValidator().getString(update.partitionKey().getKey());
        
        String requestUrl = "http://tracing-backend.example:16686/api/traces/" + pk;
        RequestJaeger requestJaeger = new RequestJaeger(requestUrl);
        String response = requestJaeger.makeRequest();
        // An empty response skips parsing entirely, and no mutations are returned.
        if(!response.equals("")){
            PreprocessedTrace trace = new PreprocessedTrace();
            trace.formatJaegerResponse(response);
            // traceID is filled only when the trace passes PreprocessedTrace's filters, so null
            // means nothing is stored for this write.
            if (trace.traceID != null){
                logger.info(trace.toString());
                // Both target partitions are keyed by the trace ID from the parsed response, not
                // by the triggering key string.
                PartitionUpdate.SimpleBuilder tracesshort = PartitionUpdate.simpleBuilder(tracesshortMetadata, trace.traceID);
                PartitionUpdate.SimpleBuilder traceslong = PartitionUpdate.simpleBuilder(traceslongMetadata, trace.traceID);

                logger.info(tracesshortMetadata);
                logger.info(tracesshort);
                
                // Both tables receive identical columns: session ID, service sequence and start
                // time.
                tracesshort.row().add("sessionid", trace.sessionID)
                .add("servicessequence", trace.servicesSequence)
                .add("starttime", trace.startTime);

                traceslong.row().add("sessionid", trace.sessionID)
                .add("servicessequence", trace.servicesSequence)
                .add("starttime", trace.startTime);

                // Cassandra applies the returned mutations together with the original write.
                collection.add(tracesshort.buildAsMutation());
                collection.add(traceslong.buildAsMutation());
            }
            
        }
        return collection;
    }
}
