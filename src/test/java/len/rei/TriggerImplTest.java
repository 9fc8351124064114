package len.rei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.service.CassandraDaemon;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.junit.Test;

public class TriggerImplTest
{
    /**
     * Single quotes become double quotes to give valid JSON, and %s takes the trace id. The
     * expected summary is the cookie s=7, the sequence front-end and the start time 5.
     */
    private static final String TRACE = ("{'data':[{'traceID':'%s','spans':["
            + "{'processID':'p1','startTime':5,'tags':[{'key':'cookie','value':'s=7'}]},"
            + "{'processID':'p2','startTime':9,'tags':[]}],"
            + "'processes':{'p1':{'serviceName':'default'},'p2':{'serviceName':'front-end'}}}]}").replace('\'', '"');

    /**
     * The hex id becomes the blob trace_id, with span_id and span_hash fixed at 1.
     */
    private static void writeSpan(String traceId)
    {
        QueryProcessor.process("INSERT INTO jaeger_v1_datacenter3.traces (trace_id, span_id, span_hash) VALUES (?, 1, 1)",
                ConsistencyLevel.ONE, Arrays.asList(ByteBufferUtil.hexToBytes(traceId)));
    }

    private static UntypedResultSet select(String table, String traceId)
    {
        return QueryProcessor.executeInternal("SELECT * FROM jaeger_v1_datacenter3." + table + " WHERE traceid = ?", traceId);
    }

    @Test
    public void spanWriteAddsSummaryRowOnlyForKnownTrace() throws Exception
    {
        // New ids each run, as the node's data outlives it.
        String known = String.format("%016x", System.nanoTime()), unknown = known + "ff";
        Path traces = Files.createTempDirectory("traces");
        Files.write(traces.resolve(known + ".json"), String.format(TRACE, known).getBytes("UTF-8"));
        Process jaeger = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/JaegerQuery.java", traces.toString()).redirectErrorStream(true).start();
        try
        {
            new BufferedReader(new InputStreamReader(jaeger.getInputStream())).readLine();
            new CassandraDaemon(true).activate();
            // The two files are loaded in this order. Splitting on ";" leaves blank fragments,
            // such as the one after the last statement, and these are skipped.
            for (String file : new String[]{ "stubs/jaeger.cql", "src/main/resources/schema.cql" })
                for (String cql : new String(Files.readAllBytes(Paths.get(file)), "UTF-8").split(";"))
                    if (!cql.trim().isEmpty())
                        QueryProcessor.process(cql, ConsistencyLevel.ONE);

            writeSpan(known);
            writeSpan(unknown);

            for (String table : new String[]{ "tracesshort", "traceslong" })
            {
                UntypedResultSet.Row row = select(table, known).one();
                assertEquals("s=7", row.getString("sessionid"));
                assertEquals("front-end", row.getString("servicessequence"));
                assertEquals("5", row.getString("starttime"));
                assertTrue(select(table, unknown).isEmpty());
            }
            // The unknown span's own row is still written exactly once.
            assertEquals(1, QueryProcessor.executeInternal("SELECT * FROM jaeger_v1_datacenter3.traces WHERE trace_id = ?",
                    ByteBufferUtil.hexToBytes(unknown)).size());
        }
        finally
        {
            jaeger.destroy();
        }
    }
}
