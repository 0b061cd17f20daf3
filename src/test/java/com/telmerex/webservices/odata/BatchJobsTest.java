/*
 * Seeds publication 20 with a page, a component, two templates, a schema and one component
 * presentation, then posts hand-built multipart $batch bodies and checks both the batch answer and
 * what later GET requests read back. The body is built from nested helpers: part writes one
 * application/http request, changeSet puts parts between changeset_ delimiters under its own
 * Content-Type header, and batch puts change sets between batch_ delimiters. postBatch recovers
 * the boundary from the body's first line, so every body it sends must start with a delimiter
 * line. The tests cover Atom and JSON inserts, rollback of one failing change set, $links link and
 * unlink, a missing post claim and an unparsable body.
 */
package com.telmerex.webservices.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 17 and 18: $batch with change sets, and $links parts between a page and a component
 * presentation. Content lives in publication 20.
 */
public class BatchJobsTest extends WebAppTestBase {

    /**
     * Delimiters, headers and the blank line after headers all end in CRLF; postBatch also looks
     * for the first CRLF to find where the boundary ends.
     */
    private static final String CRLF = "\r\n";

    /** A missing entry answers 200 with this error (jobs.md §4). */
    private static final String NOT_FOUND = "No resource was found for the requested item";

    /**
     * Names the single seeded presentation (publication 20, component 20, template 31) that the
     * $links test links and unlinks.
     */
    private static final String CP_PATH = "ComponentPresentations(PublicationId=20,ComponentId=20,TemplateId=31)";

    @BeforeClass
    public static void loadContent() throws Exception {
        StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
        // Rows in publications 20 to 29 are removed first, from dependent tables up, so reruns
        // start from the same state. Page 210 exists only as the $links target.
        sql("DELETE FROM LINK_INFO WHERE PUBLICATION_ID BETWEEN 20 AND 29",
            "DELETE FROM PAGE_CONTENTS WHERE PUBLICATION_ID BETWEEN 20 AND 29",
            "DELETE FROM COMPONENT_PRESENTATION_META WHERE PUBLICATION_ID BETWEEN 20 AND 29",
            "DELETE FROM COMPONENT_PRESENTATIONS WHERE PUBLICATION_ID BETWEEN 20 AND 29",
            "DELETE FROM SCHEMAS WHERE PUBLICATION_ID BETWEEN 20 AND 29",
            "DELETE FROM ITEMS WHERE PUBLICATION_ID BETWEEN 20 AND 29",
            "DELETE FROM PUBLICATIONS WHERE ID BETWEEN 20 AND 29",
            "INSERT INTO PUBLICATIONS (ID, TITLE, PUBLICATION_KEY, PUBLICATION_PATH, PUBLICATION_URL, MULTIMEDIA_PATH,"
                + " MULTIMEDIA_URL) VALUES (20, 'Batch', 'batch', '/batch', '/batch', '/batch/media', '/batch/media')",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, MODIFICATION_DATE, FILE_NAME, URL, TEMPLATE_ID) VALUES"
                + " (20, 210, 64, 'Linked', 'ann', 1, 0, 20, TIMESTAMP '2020-01-15 10:30:45',"
                + " TIMESTAMP '2020-01-20 09:00:00', 'linked.html', '/linked.html', 30)",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, MODIFICATION_DATE, SCHEMA_ID, MULTIMEDIA) VALUES"
                + " (20, 20, 16, 'Teaser', 'ann', 1, 0, 20, TIMESTAMP '2020-01-10 10:00:00',"
                + " TIMESTAMP '2020-01-11 10:00:00', 40, FALSE)",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, MODIFICATION_DATE, PRIORITY, OUTPUT_FORMAT) VALUES"
                + " (20, 30, 32, 'Page Layout', 'ann', 1, 0, 20, TIMESTAMP '2020-01-01 10:00:00',"
                + " TIMESTAMP '2020-01-02 10:00:00', 100, 'HTML Document'),"
                + " (20, 31, 32, 'Teaser Template', 'ann', 1, 0, 20, TIMESTAMP '2020-01-01 10:00:00',"
                + " TIMESTAMP '2020-01-02 10:00:00', 200, 'HTML Fragment')",
            "INSERT INTO SCHEMAS (PUBLICATION_ID, SCHEMA_ID, TITLE) VALUES (20, 40, 'Article')",
            "INSERT INTO COMPONENT_PRESENTATIONS (PUBLICATION_ID, COMPONENT_ID, TEMPLATE_ID, CONTENT) VALUES"
                + " (20, 20, 31, '<div>Teaser</div>')",
            "INSERT INTO COMPONENT_PRESENTATION_META (PUBLICATION_ID, COMPONENT_ID, TEMPLATE_ID, OUTPUT_FORMAT,"
                + " ENCODING) VALUES (20, 20, 31, 'HTML Fragment', 'UTF-8')");
    }

    @Test
    public void changeSetInsertsPageAndPageContentInAtomAndJson() throws Exception {
        // Only the first change set carries Content-IDs; part leaves the header out when the id is
        // null.
        String body = batch("b1", changeSet("c1",
                part("POST", "Pages", "application/atom+xml", "1", atomPage(200, "Batch page")),
                part("POST", "PageContents", "application/atom+xml", "2", atomPageContent(200))),
            changeSet("c2",
                part("POST", "Pages", "application/json", null, jsonPage(201)),
                part("POST", "PageContents", "application/json", null, jsonPageContent(201))));

        HttpResponse<String> response = postBatch(body);

        // The batch as a whole answers 202 and echoes the request boundary batch_b1.
        assertEquals(202, response.statusCode());
        assertEquals("multipart/mixed; boundary=batch_b1", response.headers().firstValue("Content-Type").orElse(""));
        String answer = response.body();
        assertTrue(answer.startsWith("--batch_b1"));
        assertTrue(answer.contains("boundary=changeset_c1"));
        assertTrue(answer.contains("boundary=changeset_c2"));
        // Two change sets with two POSTs each give four Created answers.
        assertEquals(4, count(answer, "HTTP/1.1 201 Created"));
        // The Location header is absolute and lists the keys as ItemId, then PublicationId.
        assertTrue(answer.contains("Location: " + base + "/odata.svc/Pages(ItemId=200,PublicationId=20)"));
        assertTrue(answer.trim().endsWith("--batch_b1--"));

        // Reading the entries back shows that the inserts were stored, not only answered.
        assertTrue(get("/odata.svc/Pages(ItemId=200,PublicationId=20)").body().contains("<title>Batch page</title>"));
        assertTrue(get("/odata.svc/PageContents(PageId=200,PublicationId=20)").body().contains("Batch content 200"));
        assertTrue(get("/odata.svc/Pages(ItemId=201,PublicationId=20)").body().contains("<title>Json page</title>"));
        assertTrue(get("/odata.svc/PageContents(PageId=201,PublicationId=20)").body().contains("Batch content 201"));
    }

    @Test
    public void failingPartRollsBackItsChangeSetOnly() throws Exception {
        // The second part has an empty title, so it fails validation while the first part of c1
        // would have been valid.
        String body = batch("b2", changeSet("c1",
                part("POST", "Pages", "application/atom+xml", null, atomPage(202, "Rolled back")),
                part("POST", "Pages", "application/atom+xml", null, atomPage(203, ""))),
            changeSet("c2",
                part("POST", "Pages", "application/atom+xml", null, atomPage(204, "Kept"))));

        HttpResponse<String> response = postBatch(body);

        assertEquals(202, response.statusCode());
        String answer = response.body();
        assertTrue(answer.contains("HTTP/1.1 400 Bad Request"));
        // The message text is compared exactly as the service writes it.
        assertTrue(answer.contains("The input data was invalid: Title must be not a non-empty string."));
        // The failed change set is answered by a single error part, not inside its own changeset
        // boundary.
        assertFalse(answer.contains("boundary=changeset_c1"));
        assertTrue(answer.contains("boundary=changeset_c2"));
        // Only page 204 from c2 is created; 202 is rolled back with its change set, as the read
        // back below shows.
        assertEquals(1, count(answer, "HTTP/1.1 201 Created"));

        assertTrue(get("/odata.svc/Pages(ItemId=202,PublicationId=20)").body().contains(NOT_FOUND));
        assertTrue(get("/odata.svc/Pages(ItemId=204,PublicationId=20)").body().contains("<title>Kept</title>"));
    }

    @Test
    public void linksPartsLinkAndUnlinkAComponentPresentation() throws Exception {
        String svc = base + "/odata.svc/";
        // $links parts use absolute URIs, and the body names the target entry in a uri element
        // sent as application/xml.
        String link = batch("b3", changeSet("c1", part("POST", svc + "Pages(ItemId=210,PublicationId=20)/$links/"
                + "ComponentPresentations", "application/xml", null, "<uri>" + svc + CP_PATH + "</uri>")));
        HttpResponse<String> linked = postBatch(link);
        assertEquals(202, linked.statusCode());
        assertTrue(linked.body().contains("HTTP/1.1 204 No Content"));
        assertTrue(get("/odata.svc/Pages(ItemId=210,PublicationId=20)/ComponentPresentations").body()
                .contains("ComponentPresentations(PublicationId=20,ComponentId=20,TemplateId=31)"));

        // An unlink sends DELETE with the target key in the path and an empty body, so
        // Content-Length is 0.
        String unlink = batch("b4", changeSet("c1", part("DELETE", svc + "Pages(ItemId=210,PublicationId=20)/$links/"
                + CP_PATH, "application/xml", null, "")));
        HttpResponse<String> unlinked = postBatch(unlink);
        assertEquals(202, unlinked.statusCode());
        assertTrue(unlinked.body().contains("HTTP/1.1 204 No Content"));
        assertFalse(get("/odata.svc/Pages(ItemId=210,PublicationId=20)/ComponentPresentations").body()
                .contains("ComponentId=20"));

        // Page 299 is not seeded, so the part fails while the batch itself still answers 202.
        String missing = batch("b5", changeSet("c1", part("POST", svc + "Pages(ItemId=299,PublicationId=20)/$links/"
                + "ComponentPresentations", "application/xml", null, "<uri>" + svc + CP_PATH + "</uri>")));
        HttpResponse<String> failed = postBatch(missing);
        assertEquals(202, failed.statusCode());
        assertTrue(failed.body().contains("HTTP/1.1 500 Internal Server Error"));
        assertTrue(failed.body().contains("Can't store relation if the PageMeta is not found!"));
    }

    @Test
    public void batchWithoutClaimIsForbiddenAndOtherPathsGetNoContent() throws Exception {
        String body = batch("b6", changeSet("c1", part("POST", "Pages", "application/atom+xml", null,
                atomPage(205, "No claim"))));
        // An unknown preview session token means no post claim, so the whole batch is refused with
        // 403.
        HttpResponse<String> forbidden = send("POST", "/odata.svc/$batch", "multipart/mixed; boundary=batch_b6", body,
                "X-Preview-Session-Token", "unknown-token");
        assertEquals(403, forbidden.statusCode());
        assertTrue(forbidden.body().contains("The appropriate post claim has not been set."));
        // Nothing from the refused batch is stored.
        assertTrue(get("/odata.svc/Pages(ItemId=205,PublicationId=20)").body().contains(NOT_FOUND));

        // A multipart body sent to a path other than $batch is answered 204 with an empty body.
        HttpResponse<String> other = send("POST", "/odata.svc/Pages", "multipart/mixed; boundary=batch_b6", body);
        assertEquals(204, other.statusCode());
        assertEquals("", other.body());
    }

    @Test
    public void unparsableBodyGivesAnErrorAnswer() throws Exception {
        // Built by hand because the inner request line "POST Pages" has no HTTP version; the whole
        // batch then fails with 400 and an Atom error rather than a 202 answer.
        String body = "--batch_b7" + CRLF + "Content-Type: multipart/mixed; boundary=changeset_c1" + CRLF + CRLF
                + "--changeset_c1" + CRLF + "Content-Type: application/http" + CRLF + CRLF
                + "POST Pages" + CRLF + "--changeset_c1--" + CRLF + "--batch_b7--" + CRLF;
        HttpResponse<String> response = postBatch(body);
        assertEquals(400, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/atom+xml"));
        assertTrue(response.body().contains("Input line does not contain mandatory parts"));
    }

    private static HttpResponse<String> postBatch(String body) throws Exception {
        // The body starts with "--", so the boundary runs from index 2 to the first CRLF;
        // "--batch_b1\r\n..." gives "batch_b1".
        String boundary = body.substring(2, body.indexOf(CRLF));
        return send("POST", "/odata.svc/$batch", "multipart/mixed; boundary=" + boundary, body);
    }

    /**
     * Each change set gets an opening delimiter, and one closing delimiter ending in "--" comes
     * last; with no change sets only the closing line is written.
     */
    private static String batch(String id, String... changeSets) {
        StringBuilder sb = new StringBuilder();
        for (String changeSet : changeSets) {
            sb.append("--batch_").append(id).append(CRLF).append(changeSet);
        }
        return sb.append("--batch_").append(id).append("--").append(CRLF).toString();
    }

    private static String changeSet(String id, String... parts) {
        // The change set opens with its own Content-Type header and blank line, making it one part
        // of the outer batch.
        StringBuilder sb = new StringBuilder("Content-Type: multipart/mixed; boundary=changeset_" + id + CRLF + CRLF);
        for (String part : parts) {
            sb.append("--changeset_").append(id).append(CRLF).append(part);
        }
        return sb.append("--changeset_").append(id).append("--").append(CRLF).toString();
    }

    /** One application/http part; headers after Content-Length would be read as body. */
    private static String part(String method, String uri, String contentType, String contentId, String body) {
        // Content-Length counts UTF-8 bytes, not characters, so non-ASCII titles still give the
        // right length; the CRLF after the body comes before the next delimiter.
        return "Content-Type: application/http" + CRLF + "Content-Transfer-Encoding: binary" + CRLF + CRLF
                + method + " " + uri + " HTTP/1.1" + CRLF
                + (contentId != null ? "Content-ID: " + contentId + CRLF : "")
                + "Content-Type: " + contentType + CRLF
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + CRLF + CRLF
                + body + CRLF;
    }

    private static String atomPage(int itemId, String title) {
        // Atom pages are always placed in publication 20.
        return body("application/atom+xml", "Pages", pageProps(20, itemId, title));
    }

    private static String atomPageContent(int pageId) {
        return body("application/atom+xml", "PageContents", pageContentProps(pageId));
    }

    private static String jsonPage(int itemId) {
        // Every JSON page gets the title "Json page", which the first test reads back.
        return body("application/json", "Pages", pageProps(20, itemId, "Json page"));
    }

    private static String jsonPageContent(int pageId) {
        return body("application/json", "PageContents", pageContentProps(pageId));
    }

    private static Object[] pageContentProps(int pageId) {
        // Names and values alternate in one flat array; the "Batch content N" text is what the
        // first test looks for after reading back.
        return new Object[] {"PublicationId", 20, "PageId", pageId, "Content", "Batch content " + pageId, "CharSet", "UTF-8"};
    }

    private static int count(String text, String part) {
        int n = 0;
        // The search resumes one character after each match, so overlapping matches count: "aa"
        // occurs twice in "aaa". Text without a match gives 0.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
