package com.telmerex.webservices.odata;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Runs the web application from src/main/webapp in an embedded Jetty on a free port, once per test run,
 * with the test classpath's settings (in-memory storage), and sends it real HTTP requests.
 */
public abstract class WebAppTestBase {
    protected static final String DB_URL = "jdbc:h2:mem:odata;DB_CLOSE_DELAY=-1";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Server server;
    protected static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Exception e) {
                // the JVM ends anyway
            }
        }));
    }

    /** Runs SQL statements against the service's in-memory content store. */
    protected static void sql(String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(DB_URL, "sa", "");
             Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    protected static HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, null, (byte[]) null, headers);
    }

    protected static HttpResponse<byte[]> getBytes(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    protected static HttpResponse<String> send(String method, String path, String contentType, byte[] body, String... headers)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    protected static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers)
            throws Exception {
        return send(method, path, contentType, body.getBytes(StandardCharsets.UTF_8), headers);
    }
}
