/*
 * Starts the web application once per JVM in embedded Jetty and gives subclasses helpers to seed
 * its in-memory H2 store and to call it over HTTP. Every request is built by request(), which adds
 * the Content-Type, the caller's headers given as name/value pairs, and an OAuth token from
 * accessToken() unless the caller opts out or sends its own Authorization. accessToken() posts to
 * /token.svc through the tokenless path and caches the token in static fields. body(), xml() and
 * json() build Atom or JSON entry bodies from alternating name/value arrays such as those from
 * pageProps().
 */
package com.telmerex.webservices.odata;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Runs the web application from src/main/webapp in an embedded Jetty on a free port, once per test run,
 * with the test classpath's settings (in-memory storage), and sends it real HTTP requests.
 */
public abstract class WebAppTestBase {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so rows written through sql() stay there between connections and between test classes of the
     * same JVM.
     */
    protected static final String DB_URL = "jdbc:h2:mem:odata;DB_CLOSE_DELAY=-1";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Static state shared by every subclass: the server is started at most once, and the cached
     * token and its renewal time (epoch milliseconds) are read and written only inside the
     * synchronized accessToken().
     */
    private static Server server;
    private static String accessToken;
    private static long accessTokenRenewAt;
    /**
     * Scheme, host and port with no trailing slash; paths given to the helpers start with '/' and
     * are appended to it.
     */
    protected static String base;
    private static final String ATOM_TYPE = "application/atom+xml";
    /**
     * Fixed dates used by pageProps(), and so by every generated page entry.
     */
    protected static final Instant PUBLISHED = Instant.parse("2020-01-16T08:00:00Z");
    protected static final Instant MODIFIED = Instant.parse("2020-01-20T09:00:00Z");
    /** The account of the test cd_webservice_conf.xml whose token every request carries. */
    protected static final String CLIENT_ID = "demo-client";
    protected static final String CLIENT_SECRET = "demo-secret";

    @BeforeClass
    public static void startServer() throws Exception {
        // A later subclass's @BeforeClass finds the server already running and reuses it, so all
        // test classes share one server and one database.
        if (server != null) {
            return;
        }
        // Port 0 lets the operating system choose a free port; the real port is read back from the
        // first connector after start().
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading makes the webapp prefer the test classpath's classes and
        // resources over its own.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // There is no stop in an @AfterClass because the server must outlive each test class; it
        // is stopped only when the JVM exits.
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
        // Each call opens its own connection, and the statements run in order under JDBC's default
        // auto-commit; the first failing one throws and skips the rest.
        try (Connection connection = DriverManager.getConnection(DB_URL, "sa", "");
             Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /**
     * The cast picks the byte[] overload of send, since a bare null would be ambiguous with the
     * String overload.
     */
    protected static HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, null, (byte[]) null, headers);
    }

    protected static HttpResponse<byte[]> getBytes(String path) throws Exception {
        // Reads the body as raw bytes for $value responses; it still carries the token but takes
        // no extra headers.
        return CLIENT.send(request(true, "GET", path, null, null).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Sends with "Authorization: OAuth {@link #accessToken()}", unless the headers name their own Authorization.
     */
    protected static HttpResponse<String> send(String method, String path, String contentType, byte[] body, String... headers)
            throws Exception {
        return CLIENT.send(request(true, method, path, contentType, body, headers).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** Like send, but without the access token (for the token servlet and for refused requests). */
    protected static HttpResponse<String> sendWithoutToken(String method, String path, String contentType, byte[] body,
            String... headers) throws Exception {
        return CLIENT.send(request(false, method, path, contentType, body, headers).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * The access token of {@link #CLIENT_ID}, fetched from /token.svc on first use and again when half its
     * lifetime has passed; URL-decoded, as the token servlet sends it URL-encoded.
     */
    protected static synchronized String accessToken() throws Exception {
        // Renews when no token is cached yet or when the half-life mark has passed.
        if (accessToken == null || System.currentTimeMillis() >= accessTokenRenewAt) {
            // Taken before the request, so the renewal time counts from when the token was asked
            // for rather than from when the answer arrived.
            long requested = System.currentTimeMillis();
            // This must go without a token: going through send() would call back into this method
            // while no token is cached and recurse.
            HttpResponse<String> response = sendWithoutToken("POST", "/token.svc", "application/x-www-form-urlencoded",
                    ("client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
            // The JSON answer is matched with regexes rather than parsed; only the first
            // access_token and expires_in fields count.
            Matcher token = Pattern.compile("\"access_token\":\"([^\"]*)\"").matcher(response.body());
            Matcher expiresIn = Pattern.compile("\"expires_in\":(\\d+)").matcher(response.body());
            if (response.statusCode() != 200 || !token.find() || !expiresIn.find()) {
                throw new IllegalStateException("No token from /token.svc: " + response.statusCode() + " " + response.body());
            }
            accessToken = URLDecoder.decode(token.group(1), StandardCharsets.UTF_8);
            // expires_in is in seconds, so multiplying by 500 gives half the lifetime in
            // milliseconds: an expires_in of 3600 means renewal 1,800,000 ms after the request.
            accessTokenRenewAt = requested + Long.parseLong(expiresIn.group(1)) * 500;
        }
        return accessToken;
    }

    private static HttpRequest.Builder request(boolean withToken, String method, String path, String contentType, byte[] body,
            String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        boolean ownAuthorization = false;
        // headers alternate name and value; an odd count leaves the last name without a value and
        // throws an index error.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
            // The match ignores case, like HTTP header names, so a caller's "authorization" also
            // suppresses the default token.
            ownAuthorization |= "Authorization".equalsIgnoreCase(headers[i]);
        }
        if (withToken && !ownAuthorization) {
            request.header("Authorization", "OAuth " + accessToken());
        }
        return request;
    }

    /**
     * body must not be null here; calls without a body use the byte[] overload.
     */
    protected static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers)
            throws Exception {
        return send(method, path, contentType, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    /** The properties of a page in publication pub, as the page parsers and validators need them. */
    protected static Object[] pageProps(int pub, int itemId, String title) {
        // Alternating name/value pairs; index 15 holds the InitialPublishDate value, which
        // putReplacesAnEntry overwrites.
        return new Object[] {"ItemId", itemId, "PublicationId", pub, "Title", title, "MajorVersion", 1, "MinorVersion", 0,
            "OwningPublication", pub, "Author", "ann", "InitialPublishDate", PUBLISHED, "ModificationDate", MODIFIED,
            "PagePath", "index.html", "Url", "/index.html", "TemplateId", 30};
    }

    /**
     * An Atom entry (a media-link entry for BinaryContents: properties outside a content element) or a
     * JSON {"d":{...}} object with the given property names and values.
     */
    protected static String body(String type, String set, Object... props) {
        StringBuilder body = new StringBuilder();
        // Example: body(JSON, set, "Title", "Home", "ItemId", 100) gives
        // {"d":{"Title":"Home","ItemId":100}}; any type other than Atom yields JSON.
        for (int i = 0; i < props.length; i += 2) {
            if (ATOM_TYPE.equals(type)) {
                body.append("<d:").append(props[i]).append('>').append(xml(props[i + 1])).append("</d:").append(props[i]).append('>');
            } else {
                body.append(i == 0 ? "" : ",").append('"').append(props[i]).append("\":").append(json(props[i + 1]));
            }
        }
        if (!ATOM_TYPE.equals(type)) {
            return "{\"d\":{" + body + "}}";
        }
        // For Atom, the same d: elements go into m:properties, which sits directly in the entry
        // for BinaryContents and inside a content element for every other set.
        String properties = "<m:properties>" + body + "</m:properties>";
        return "<entry xmlns=\"http://www.w3.org/2005/Atom\""
            + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
            + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">"
            + ("BinaryContents".equals(set) ? properties : "<content type=\"application/xml\">" + properties + "</content>")
            + "</entry>";
    }

    protected static String xml(Object value) {
        // & is replaced first so that the entities added by the later replacements are not escaped
        // again; quotes are left alone, which is enough for element text.
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    protected static String json(Object value) {
        if (value instanceof Instant) {
            // An Instant becomes the date form with escaped slashes; for example, the epoch plus
            // one second gives "\/Date(1000)\/".
            return "\"\\/Date(" + ((Instant) value).toEpochMilli() + ")\\/\"";
        }
        // Backslashes are escaped before quotes so that the quote escapes are not doubled; numbers
        // and booleans go out bare through toString().
        return value instanceof String ? "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value.toString();
    }
}
