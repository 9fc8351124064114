/*
 * Unit tests for PreprocessedTrace.formatJaegerResponse. They feed it a Jaeger-style trace whose
 * spans are listed out of start-time order and check the four fields it derives.
 */
package len.rei.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PreprocessedTraceTest
{
    /**
     * Only p4's service name varies between the cases.
     */
    private static String trace(String frontEnd)
    {
        return ("{'data':[{'traceID':'t1','spans':["
                + "{'processID':'p3','startTime':300,'tags':[]},"
                + "{'processID':'p4','startTime':200,'tags':[]},"
                + "{'processID':'p2','startTime':150,'tags':[{'key':'cookie','value':'s=42'}]},"
                + "{'processID':'p1','startTime':100,'tags':[]}],"
                + "'processes':{'p1':{'serviceName':'istio-ingressgateway'},'p2':{'serviceName':'default'},"
                + "'p3':{'serviceName':'cart.shop'},'p4':{'serviceName':'" + frontEnd + "'}}}]}").replace('\'', '"');
    }

    @Test
    public void summarisesTraceWithFrontEnd()
    {
        PreprocessedTrace trace = new PreprocessedTrace();
        trace.formatJaegerResponse(trace("front-end"));
        assertEquals("t1", trace.traceID);
        assertEquals("s=42", trace.sessionID);
        // The expected order follows startTime, with front-end at 200 before cart at 300. It
        // leaves out istio-ingressgateway and default, and keeps cart.shop only up to the dot.
        assertEquals("front-end,cart", trace.servicesSequence);
        // The smallest startTime, 100, belongs to the gateway span.
        assertEquals("100", trace.startTime);
    }

    @Test
    public void leavesTraceIdNullWithoutFrontEndOrJson()
    {
        PreprocessedTrace trace = new PreprocessedTrace();
        // Renaming p4 to orders leaves no front-end span, so traceID is expected to stay null.
        trace.formatJaegerResponse(trace("orders"));
        assertNull(trace.traceID);

        trace = new PreprocessedTrace();
        // Non-JSON input is expected to leave every field null without throwing.
        trace.formatJaegerResponse("<html>not found</html>");
        assertNull(trace.traceID);
        assertNull(trace.sessionID);
        assertNull(trace.servicesSequence);
        assertNull(trace.startTime);
    }
}
