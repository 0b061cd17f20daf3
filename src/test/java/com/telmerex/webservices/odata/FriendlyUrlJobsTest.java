/*
 * Checks that an OData request whose path starts with a publication's key, or with the path part
 * of its URL, is answered as the same request made against that publication alone. loadContent
 * replaces the rows of publications 42 and 43 once before the test. The test then reads a feed
 * under the key prefix, an entry under the URL path prefix, and a prefix that matches no
 * publication.
 */
package com.telmerex.webservices.odata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 23 of jobs.md: /&lt;publication identifier&gt;/odata.svc/... is forwarded to the same request of that publication.
 * Publication 42 (key "gamma", URL http://www.example.com/gamma/site/) has pages 400 and 401; publication 43
 * (key "delta") has its own page 400.
 */
public class FriendlyUrlJobsTest extends WebAppTestBase {

    @BeforeClass
    public static void loadContent() throws Exception {
        // Called only for its side effect before the SQL below; the returned object is not kept.
        StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
        // The deletes run first so the class can run again on a database that still holds these
        // rows. Both publications get a page 400, so a response that mixed the two publications
        // would show it.
        sql("DELETE FROM ITEMS WHERE PUBLICATION_ID IN (42, 43)",
            "DELETE FROM PUBLICATIONS WHERE ID IN (42, 43)",
            "INSERT INTO PUBLICATIONS (ID, TITLE, PUBLICATION_KEY, PUBLICATION_PATH, PUBLICATION_URL) VALUES"
                + " (42, 'Gamma', 'gamma', '/gamma-path', 'http://www.example.com/gamma/site/'),"
                + " (43, 'Delta', 'delta', '/delta-path', '/delta')",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, MODIFICATION_DATE, FILE_NAME, URL, TEMPLATE_ID) VALUES"
                + " (42, 400, 64, 'Gamma Home', 'ann', 1, 0, 42, TIMESTAMP '2020-01-15 10:30:45',"
                + " TIMESTAMP '2020-01-20 09:00:00', 'index.html', '/gamma/index.html', 430),"
                + " (42, 401, 64, 'Gamma About', 'ann', 1, 0, 42, TIMESTAMP '2020-01-15 10:30:45',"
                + " TIMESTAMP '2020-01-20 09:00:00', 'about.html', '/gamma/about.html', 430),"
                + " (43, 400, 64, 'Delta Home', 'ann', 1, 0, 43, TIMESTAMP '2020-01-15 10:30:45',"
                + " TIMESTAMP '2020-01-20 09:00:00', 'index.html', '/delta/index.html', 430)");
    }

    @Test
    public void friendlyUrlsServeThePublicationOfTheIdentifier() throws Exception {
        HttpResponse<String> feed = get("/gamma/odata.svc/Pages");
        assertEquals(200, feed.statusCode());
        assertTrue(feed.headers().firstValue("Content-Type").orElse("").startsWith("application/atom+xml"));
        assertTrue(feed.body(), feed.body().contains("Gamma Home"));
        assertTrue(feed.body(), feed.body().contains("Gamma About"));
        // Delta Home belongs to publication 43, so its absence shows the feed is limited to the
        // publication named by the prefix.
        assertFalse(feed.body(), feed.body().contains("Delta Home"));

        // This prefix is the path of publication 42's URL, not its key. The key gives ItemId
        // alone, and the expected id below carries PublicationId=42, which is taken from the
        // prefix.
        HttpResponse<String> entry = get("/gamma/site/odata.svc/Pages(ItemId=401)");
        assertEquals(200, entry.statusCode());
        // The expected id is built on base plus the plain service path, without the publication
        // prefix.
        assertTrue(entry.body(), entry.body().contains("<id>" + base + "/odata.svc/Pages(ItemId=401,PublicationId=42)</id>"));
        assertTrue(entry.body(), entry.body().contains("<title>Gamma About</title>"));

        // A prefix that matches no publication gets status 404, not an OData error body with
        // status 200.
        assertEquals(404, get("/no-such-publication/odata.svc/Pages").statusCode());
    }
}
