/*
 * Fetches one URL with an HTTP GET and returns the whole body as a UTF-8 string. Any exception
 * gives an empty string after an info log, including the IOException that getInputStream throws
 * for a 4xx or 5xx status.
 */
package len.rei;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * GETs one URL of Jaeger's query API; any failure gives "", so the trigger makes no extra writes.
 */
public class RequestJaeger
{
    private static final Logger logger = Logger.getLogger(RequestJaeger.class);

    private final String requestUrl;

    public RequestJaeger(String requestUrl)
    {
        this.requestUrl = requestUrl;
    }

    public String makeRequest()
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1, so a body of any length is
                // collected in full.
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
                // The body is decoded as UTF-8 whatever charset the response declares.
                return body.toString("UTF-8");
            }
        }
        catch (Exception e)
        {
            logger.info("No trace from " + requestUrl + ": " + e);
            return "";
        }
    }
}
