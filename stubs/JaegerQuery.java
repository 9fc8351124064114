// Stand-in for Jaeger's query service: GET /api/traces/{id} answers with DIR/{id}.json, else 404.
// Run: java stubs/JaegerQuery.java DIR
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JaegerQuery
{
    public static void main(String[] args) throws Exception
    {
        Path dir = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 16686), 0);
        server.createContext("/api/traces/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/api/traces/".length());
            Path file = dir.resolve(id + ".json");
            if (Files.isRegularFile(file))
            {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            else
                exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Jaeger's query service prints no such line; the test blocks on this first stdout line
        // before starting Cassandra.
        System.out.println("Jaeger query stand-in on 127.0.0.1:16686, traces from " + dir);
    }
}
