/*
 * Exercises create, replace and delete through /odata.svc on the shared server, checking status
 * codes, Location and Content-Type headers and bodies, and confirming each result by reading it
 * back. A one-time setup clears publications 10 to 19 from every content table and seeds
 * publications 12 to 15 with the rows that the update, delete and binary tests act on. Each test
 * works in its own publication, except publication 17, which only sees refused writes, so the
 * tests do not depend on their order. assertEntry and assertError check answers in either Atom or
 * JSON form.
 */
package com.telmerex.webservices.odata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;

import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Write jobs (jobs.md §12-§16, §20) through the running web application: create, update and delete
 * entries, upload and replace binary bytes, and the write claim of the preview session.
 * Publications 10-19 belong to this class.
 */
public class WriteJobsTest extends WebAppTestBase {
    /**
     * Same value as the base class's private Atom constant; comparisons against it select the Atom
     * branches.
     */
    private static final String ATOM = "application/atom+xml";
    private static final String JSON = "application/json";
    /**
     * Header in which the service hands out, and accepts back, the write claim of a preview
     * session.
     */
    private static final String TOKEN = "X-Preview-Session-Token";
    /** Base64 of the variant id "v1", as the keys and bodies carry it. */
    private static final String VARIANT = "djE=";

    @BeforeClass
    public static void loadContent() throws Exception {
        // The returned object is discarded; the call is made before any table is touched.
        StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
        for (String table : new String[] {"ITEMS", "CUSTOM_META", "KEYWORDS", "RELATED_KEYWORDS", "PAGE_CONTENTS",
                "COMPONENT_PRESENTATIONS", "COMPONENT_PRESENTATION_META", "LINK_INFO", "BINARIES", "BINARY_VARIANTS",
                "BINARY_CONTENTS"}) {
            // The in-memory database lives as long as the JVM, so only this class's publication
            // range is cleared, and rows of other test classes stay in place.
            sql("DELETE FROM " + table + " WHERE PUBLICATION_ID BETWEEN 10 AND 19");
        }
        // 12: a page to update, 13: a page to delete, 14: a binary variant without bytes, 15: one with bytes
        sql("INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, INITIAL_PUBLISH_DATE, MODIFICATION_DATE, FILE_NAME, URL, TEMPLATE_ID) VALUES"
                + " (12, 100, 64, 'Home', 'ann', 1, 0, 12, TIMESTAMP '2020-01-16 08:00:00', TIMESTAMP '2020-01-20 09:00:00',"
                + " 'index.html', '/index.html', 30),"
                + " (13, 100, 64, 'Home', 'ann', 1, 0, 13, TIMESTAMP '2020-01-16 08:00:00', TIMESTAMP '2020-01-20 09:00:00',"
                + " 'index.html', '/index.html', 30)",
            "INSERT INTO BINARIES (PUBLICATION_ID, ITEM_ID, BINARY_TYPE) VALUES (14, 700, 'image/png'), (15, 700, 'image/png')",
            "INSERT INTO BINARY_VARIANTS (PUBLICATION_ID, BINARY_ID, VARIANT_ID, PATH, URL, DESCRIPTION, IS_COMPONENT,"
                + " BINARY_TYPE) VALUES (14, 700, 'v1', '/media/logo.png', '/logo.png', 'Logo', TRUE, 'image/png'),"
                + " (15, 700, 'v1', '/media/logo.png', '/logo.png', 'Logo', TRUE, 'image/png')",
            "INSERT INTO BINARY_CONTENTS (PUBLICATION_ID, BINARY_ID, VARIANT_ID, CONTENT) VALUES (15, 700, 'v1', X'0102')");
    }

    /**
     * Per writable set, in an order that lets each entry find what it needs (custom metas an item,
     * binary contents a variant): the set, the key of the new entry, one property checked in the
     * answer and the read-back, and the posted properties.
     */
    private static Object[][] newEntries(int pub) {
        return new Object[][] {
            {"Pages", "Pages(ItemId=100,PublicationId=" + pub + ")", "Title", pageProps(pub, 100, "Home")},
            {"Components", "Components(ItemId=200,PublicationId=" + pub + ")", "Title", new Object[] {"ItemId", 200,
                "PublicationId", pub, "Title", "Teaser", "MajorVersion", 1, "MinorVersion", 0, "OwningPublication", pub,
                "Author", "ann", "InitialPublishDate", PUBLISHED, "ModificationDate", MODIFIED, "SchemaId", 40,
                "IsMultimedia", false}},
            {"ComponentPresentations", "ComponentPresentations(PublicationId=" + pub + ",ComponentId=200,TemplateId=300)",
                "PresentationContent", new Object[] {"PublicationId", pub, "ComponentId", 200, "TemplateId", 300,
                "PresentationContent", "<div>Teaser</div>", "OutputFormat", "HTML Fragment"}},
            // the stored value gets a new id, so its key is only known from the answer
            {"CustomMetas", null, "KeyName", new Object[] {"Id", 0, "PublicationId", pub, "ItemId", 100, "ItemType", 64,
                "KeyName", "colour", "StringValue", "red"}},
            {"Keywords", "Keywords(Id=500,TaxonomyId=499,PublicationId=" + pub + ")", "Title", new Object[] {"Id", 500,
                "PublicationId", pub, "TaxonomyId", 499, "Title", "Blue", "Key", "blue", "Depth", 1, "ItemType", 1024,
                "TotalRelatedItems", 0}},
            {"PageContents", "PageContents(PageId=100,PublicationId=" + pub + ")", "Content", new Object[] {
                "PublicationId", pub, "PageId", 100, "Content", "<html>Home</html>", "CharSet", "UTF-8"}},
            {"Binaries", "Binaries(BinaryId=600,PublicationId=" + pub + ")", "Type", new Object[] {"BinaryId", 600,
                "PublicationId", pub, "Type", "image/png"}},
            {"BinaryVariants", "BinaryVariants(BinaryId=600,PublicationId=" + pub + ",VariantId='" + VARIANT + "')",
                "Description", new Object[] {"BinaryId", 600, "PublicationId", pub, "VariantId", VARIANT,
                "Description", "Small", "IsComponent", true, "Path", "/media/small.png", "URLPath", "/small.png",
                "Type", "image/png"}},
            {"BinaryContents", "BinaryContents(BinaryId=600,PublicationId=" + pub + ",VariantId='" + VARIANT + "')",
                "VariantId", new Object[] {"BinaryId", 600, "PublicationId", pub, "VariantId", VARIANT}},
        };
    }

    @Test
    public void postCreatesAnEntryInEveryWritableSetFromAtomAndJson() throws Exception {
        for (String type : new String[] {ATOM, JSON}) {
            // Atom entries go to publication 10 and JSON entries to 11, so the second pass creates
            // the same keys in a publication of its own.
            for (Object[] entry : newEntries(ATOM.equals(type) ? 10 : 11)) {
                String set = (String) entry[0];
                String checked = (String) entry[2];
                Object[] props = (Object[]) entry[3];
                String what = set + " " + type;
                // Content-Type names the format of the posted body, and Accept asks for the answer
                // in that same format.
                HttpResponse<String> created = send("POST", "/odata.svc/" + set, type, body(type, set, props), "Accept", type);
                assertEquals(what + ": " + created.body(), 201, created.statusCode());
                // startsWith allows a charset or other parameter after the media type.
                assertTrue(what, created.headers().firstValue("Content-Type").get().startsWith(type));
                String location = created.headers().firstValue("Location").get();
                // Every set except CustomMetas has a known key; for CustomMetas the service
                // assigns the Id, so only the shape of the Location is checked, for example
                // .../odata.svc/CustomMetas(Id=7).
                if (entry[1] != null) {
                    assertEquals(what, base + "/odata.svc/" + entry[1], location);
                } else {
                    assertTrue(what + ": " + location, location.matches(".*/odata\\.svc/CustomMetas\\(Id=\\d+\\)"));
                }
                // The expected value is taken from the posted properties, so the answer must echo
                // what was sent.
                assertEntry(what, type, location, checked, value(props, checked), created.body());

                // Location is absolute, and removing base leaves the path for get(). Because get()
                // sends no Accept header, the JSON read asks for JSON with $format=json instead.
                String path = location.substring(base.length()) + (JSON.equals(type) ? "?$format=json" : "");
                HttpResponse<String> read = get(path);
                assertEquals(what, 200, read.statusCode());
                // Keywords still answers 200 on the read, with the not-found text in the body.
                if ("Keywords".equals(set)) {
                    // parsed and echoed only, nothing is stored
                    assertTrue(what + ": " + read.body(), read.body().contains("No resource was found for the requested item"));
                } else {
                    assertEntry(what, type, location, checked, value(props, checked), read.body());
                }
            }
        }
    }

    @Test
    public void putReplacesAnEntry() throws Exception {
        HttpResponse<String> put = send("PUT", "/odata.svc/Pages(ItemId=100,PublicationId=12)", ATOM,
            body(ATOM, "Pages", pageProps(12, 100, "Renamed")));
        // A successful PUT answers 204 with an empty body, so the change shows only on a later
        // read.
        assertEquals(put.body(), 204, put.statusCode());
        assertEquals("", put.body());
        // Reads only the Title property, whose Atom form ends in a Title element.
        assertTrue(get("/odata.svc/Pages(ItemId=100,PublicationId=12)/Title").body().contains(">Renamed</Title>"));

        // a JSON date before 1970 is a negative number of milliseconds
        Object[] props = pageProps(12, 100, "Renamed");
        // Index 15 is the InitialPublishDate value. 1969-07-20T20:17:00Z lies 164 days, 3 hours
        // and 43 minutes before the epoch, which is -14182980 seconds, so json() sends
        // \/Date(-14182980000)\/.
        props[15] = Instant.parse("1969-07-20T20:17:00Z");
        put = send("PUT", "/odata.svc/Pages(ItemId=100,PublicationId=12)", JSON, body(JSON, "Pages", props));
        assertEquals(put.body(), 204, put.statusCode());
        // JSON parsing turns the escaped slashes into plain ones, which is why the expected string
        // has no backslashes.
        assertEquals("/Date(-14182980000)/", new JSONObject(get("/odata.svc/Pages(ItemId=100,PublicationId=12)?$format=json")
            .body()).getJSONObject("d").getString("InitialPublishDate"));
    }

    @Test
    public void putWithAnotherKeyInTheUrlThanInTheBodyIsRefused() throws Exception {
        // The URL names item 101 while the body says 100; the refusal must come back as a 400 in
        // the requested JSON format.
        HttpResponse<String> put = send("PUT", "/odata.svc/Pages(ItemId=101,PublicationId=12)", JSON,
            body(JSON, "Pages", pageProps(12, 100, "Renamed")), "Accept", JSON);
        assertError(put, 400, JSON,
            "The input data was invalid: Item id of the request url must be equal to the one of the odata entity.");
    }

    @Test
    public void deleteRemovesAnEntry() throws Exception {
        // There is no Content-Type and no body; the cast selects the byte[] overload.
        HttpResponse<String> deleted = send("DELETE", "/odata.svc/Pages(ItemId=100,PublicationId=13)", null, (byte[]) null);
        // Unlike PUT, a successful DELETE answers 200 here, still with an empty body.
        assertEquals(deleted.body(), 200, deleted.statusCode());
        assertEquals("", deleted.body());
        assertTrue(get("/odata.svc/Pages(ItemId=100,PublicationId=13)").body().contains("No resource was found"));
    }

    @Test
    public void postOfBytesWithASlugCreatesTheBinaryContent() throws Exception {
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G'};
        String key = "BinaryContents(BinaryId=700,PublicationId=14,VariantId='" + VARIANT + "')";
        // The raw bytes are the body and their type is the Content-Type. The Slug names the key
        // with the variant id unquoted, whereas the key in URLs quotes it.
        HttpResponse<String> created = send("POST", "/odata.svc/BinaryContents", "image/png", bytes,
            "Slug", "(BinaryId=700,PublicationId=14,VariantId=" + VARIANT + ")");
        assertEquals(created.body(), 201, created.statusCode());
        assertEquals(base + "/odata.svc/" + key, created.headers().firstValue("Location").get());
        // The answer is a media-link entry whose src points at the content's $value resource.
        assertTrue(created.body(), created.body().contains("src=\"" + base + "/odata.svc/" + key + "/$value\""));

        // getBytes keeps the answer as bytes, so the leading 0x89, which is not valid UTF-8 on its
        // own, survives for the byte comparison.
        HttpResponse<byte[]> value = getBytes("/odata.svc/" + key + "/$value");
        assertEquals(200, value.statusCode());
        assertEquals("image/png", value.headers().firstValue("Content-Type").get());
        assertArrayEquals(bytes, value.body());
    }

    @Test
    public void putOfBytesReplacesTheBinaryContent() throws Exception {
        // Publication 15 was seeded with content X'0102', so a 204 followed by the new bytes on
        // read shows a replacement rather than a first write.
        String value = "/odata.svc/BinaryContents(BinaryId=700,PublicationId=15,VariantId='" + VARIANT + "')/$value";
        byte[] bytes = "new bytes".getBytes(StandardCharsets.US_ASCII);
        HttpResponse<String> put = send("PUT", value, "application/octet-stream", bytes);
        assertEquals(put.body(), 204, put.statusCode());
        assertArrayEquals(bytes, getBytes(value).body());
    }

    @Test
    public void theFirstWriteGetsATokenThatAllowsTheNextWrites() throws Exception {
        // The first write carries no session token, and its answer must bring one.
        HttpResponse<String> first = send("POST", "/odata.svc/Pages", ATOM, body(ATOM, "Pages", pageProps(16, 100, "One")));
        assertEquals(first.body(), 201, first.statusCode());
        String token = first.headers().firstValue(TOKEN).orElse("");
        assertFalse(token.isEmpty());

        // The second write sends the token back and must receive the same token again.
        HttpResponse<String> next = send("POST", "/odata.svc/Pages", ATOM, body(ATOM, "Pages", pageProps(16, 101, "Two")),
            TOKEN, token);
        assertEquals(next.body(), 201, next.statusCode());
        assertEquals(token, next.headers().firstValue(TOKEN).orElse(""));
        // A read carries no token header, even for the page just written in the session.
        assertFalse(get("/odata.svc/Pages(ItemId=101,PublicationId=16)").headers().firstValue(TOKEN).isPresent());
    }

    @Test
    public void aWriteWithAnUnknownTokenIsForbidden() throws Exception {
        HttpResponse<String> post = send("POST", "/odata.svc/Pages", ATOM, body(ATOM, "Pages", pageProps(17, 100, "Home")),
            TOKEN, "unknown-token");
        // The error is expected in Atom, the type of the posted body, even though no Accept header
        // was sent.
        assertError(post, 403, ATOM, "The appropriate post claim has not been set.");
    }

    @Test
    public void aWriteToASetThatIsNotWritableIsForbidden() throws Exception {
        // Publications is not among the writable sets, so even a well-formed entry gets a 403.
        HttpResponse<String> post = send("POST", "/odata.svc/Publications", JSON, "{\"d\":{\"Id\":17,\"Title\":\"Web\"}}",
            "Accept", JSON);
        assertError(post, 403, JSON, "Entity Publications not writable.");
    }

    @Test
    public void anInvalidEntryIsRefused() throws Exception {
        // pageProps with an empty Title; the read that follows confirms the refused entry was not
        // stored in publication 17, which the other refused-write tests share.
        HttpResponse<String> post = send("POST", "/odata.svc/Pages", ATOM, body(ATOM, "Pages", pageProps(17, 100, "")));
        assertError(post, 400, ATOM, "The input data was invalid: Title must be not a non-empty string.");
        assertTrue(get("/odata.svc/Pages(ItemId=100,PublicationId=17)").body().contains("No resource was found"));
    }

    /** The entry's id and one property, in Atom or JSON. */
    private static void assertEntry(String what, String type, String id, String property, Object value, String body) {
        // In Atom, the id element must equal the Location, and the property may appear escaped or
        // as CDATA, as in "<d:PresentationContent><![CDATA[<div>Teaser</div>]]></". In JSON,
        // __metadata.uri must equal the Location, and the property must appear with no spaces,
        // formatted as json() does, so numbers and booleans match bare and dates as \/Date(...)\/.
        if (ATOM.equals(type)) {
            assertTrue(what + ": " + body, body.contains("<id>" + id + "</id>"));
            assertTrue(what + ": " + body, body.contains(":" + property + ">" + xml(value) + "</")
                || body.contains(":" + property + "><![CDATA[" + value + "]]></"));
        } else {
            assertTrue(what + ": " + body, body.contains("\"__metadata\":{\"uri\":\"" + id + "\""));
            assertTrue(what + ": " + body, body.contains("\"" + property + "\":" + json(value)));
        }
    }

    private static void assertError(HttpResponse<String> response, int status, String type, String message) {
        // Checks the status, a Content-Type starting with the given type, and the OData error
        // message with language en-US; the message is escaped through xml() or json() before
        // matching.
        assertEquals(response.body(), status, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").get().startsWith(type));
        if (ATOM.equals(type)) {
            assertTrue(response.body(), response.body().contains("<message xml:lang=\"en-US\">" + xml(message) + "</message>"));
        } else {
            assertTrue(response.body(), response.body().contains("\"message\":{\"lang\":\"en-US\",\"value\":" + json(message) + "}"));
        }
    }

    private static Object value(Object[] props, String name) {
        // Scans the even positions of the name/value array; a missing name throws instead of
        // returning null, so a mistyped property name in newEntries fails at once.
        for (int i = 0; i < props.length; i += 2) {
            if (props[i].equals(name)) {
                return props[i + 1];
            }
        }
        throw new IllegalArgumentException(name);
    }
}
