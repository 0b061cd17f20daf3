/*
 * Seeds publication 40 with two pages, one component shown on both pages through templates of
 * different priority, and one binary with two variants. Each test then calls a linking endpoint
 * and compares the whole HTML answer through assertHtml. The last test checks that an unparsable
 * or unknown URI gives back the link text, or an empty body when showTextOnFail=false.
 */
package com.telmerex.webservices.linking;

import static org.junit.Assert.assertEquals;

import java.net.http.HttpResponse;

import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.webservices.odata.WebAppTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 25-28 of jobs.md: the linking service. Publication 40 has pages 400 (/alpha/index.html) and 401
 * (/alpha/about.html); component 420 is on page 400 with template 430 (priority 100) and on page 401 with
 * template 431 (priority 200); binary 450 has a default variant and the variant "small".
 */
public class LinkingJobsTest extends WebAppTestBase {

    @BeforeClass
    public static void loadContent() throws Exception {
        // Called only for its effect, before any SQL runs; the returned DAO is not kept.
        StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
        // The deletes come first, going from dependent rows up to the publication, so the class
        // can run again against a database that still holds rows from an earlier run. Items of
        // type 64 are the pages and type 16 the components. Variant '[#def#]' is the one answered
        // when no variantId is passed.
        sql("DELETE FROM LINK_INFO WHERE PUBLICATION_ID = 40",
            "DELETE FROM BINARY_VARIANTS WHERE PUBLICATION_ID = 40",
            "DELETE FROM BINARIES WHERE PUBLICATION_ID = 40",
            "DELETE FROM ITEMS WHERE PUBLICATION_ID = 40",
            "DELETE FROM PUBLICATIONS WHERE ID = 40",
            "INSERT INTO PUBLICATIONS (ID, TITLE, PUBLICATION_KEY, PUBLICATION_PATH, PUBLICATION_URL) VALUES"
                + " (40, 'Alpha', 'alpha', '/alpha', '/alpha')",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, MODIFICATION_DATE, FILE_NAME, URL, TEMPLATE_ID) VALUES"
                + " (40, 400, 64, 'Home', 'ann', 1, 0, 40, TIMESTAMP '2020-01-15 10:30:45',"
                + " TIMESTAMP '2020-01-20 09:00:00', 'index.html', '/alpha/index.html', 430),"
                + " (40, 401, 64, 'About', 'ann', 1, 0, 40, TIMESTAMP '2020-01-15 10:30:45',"
                + " TIMESTAMP '2020-01-20 09:00:00', 'about.html', '/alpha/about.html', 430)",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, MODIFICATION_DATE, SCHEMA_ID, MULTIMEDIA) VALUES"
                + " (40, 420, 16, 'Teaser', 'ann', 1, 0, 40, TIMESTAMP '2020-01-10 10:00:00',"
                + " TIMESTAMP '2020-01-11 10:00:00', 440, FALSE),"
                + " (40, 450, 16, 'Logo', 'ann', 1, 0, 40, TIMESTAMP '2020-01-10 10:00:00',"
                + " TIMESTAMP '2020-01-11 10:00:00', 441, TRUE)",
            "INSERT INTO LINK_INFO (PUBLICATION_ID, PAGE_ID, COMPONENT_POSITION, COMPONENT_ID, TEMPLATE_ID,"
                + " TEMPLATE_PRIORITY, URL) VALUES (40, 400, 0, 420, 430, 100, '/alpha/index.html'),"
                + " (40, 401, 0, 420, 431, 200, '/alpha/about.html')",
            "INSERT INTO BINARIES (PUBLICATION_ID, ITEM_ID, BINARY_TYPE) VALUES (40, 450, 'image/png')",
            "INSERT INTO BINARY_VARIANTS (PUBLICATION_ID, BINARY_ID, VARIANT_ID, PATH, URL, DESCRIPTION, IS_COMPONENT,"
                + " BINARY_TYPE) VALUES (40, 450, '[#def#]', '/web/alpha/logo.png', '/alpha/logo.png', 'Logo', TRUE,"
                + " 'image/png'), (40, 450, 'small', '/web/alpha/logo-small.png', '/alpha/logo-small.png', 'Small logo',"
                + " TRUE, 'image/png')");
    }

    /**
     * A status other than 200 fails first; a missing Content-Type becomes "" and so fails the
     * equality check instead of throwing.
     */
    private static void assertHtml(String expected, HttpResponse<String> response) {
        assertEquals(200, response.statusCode());
        assertEquals("text/html", response.headers().firstValue("Content-Type").orElse(""));
        assertEquals(expected, response.body());
    }

    @Test
    public void pageLinkPointsAtThePageUrl() throws Exception {
        // tcm:40-401-64 splits into publication 40, item 401 and type 64, which match the second
        // seeded page.
        assertHtml("<a href=\"/alpha/about.html\">About</a>", get("/linking/pageLink?targetPageURI=tcm:40-401-64&linkText=About"));
        // The decoded parameters a=1&b=2 join the page URL as its query, the anchor follows as the
        // fragment, and the decoded class="nav" is placed after href.
        assertHtml("<a href=\"/alpha/index.html?a=1&b=2#top\" class=\"nav\">Home</a>",
            get("/linking/pageLink?targetPageURI=tcm:40-400-64&anchor=top&parameters=a%3D1%26b%3D2"
                + "&linkTagAttributes=class%3D%22nav%22&linkText=Home"));
    }

    @Test
    public void componentLinkPointsAtAPageShowingTheComponent() throws Exception {
        // the presentation with the highest template priority wins, unless the source page shows the component
        assertHtml("<a href=\"/alpha/about.html\">Teaser</a>",
            get("/linking/componentLink?targetComponentURI=tcm:40-420&linkText=Teaser"));
        // Page 400 shows the component, so its URL wins over page 401 even though 401's template
        // has the higher priority of 200.
        assertHtml("<a href=\"/alpha/index.html\">Teaser</a>",
            get("/linking/componentLink?sourcePageURI=tcm:40-400-64&targetComponentURI=tcm:40-420&linkText=Teaser"));
        // Excluding template 431 leaves only the presentation on page 400; with showAnchor the
        // component's item id 420 becomes the fragment. The -16 type suffix is accepted as well.
        assertHtml("<a href=\"/alpha/index.html#420\">Teaser</a>",
            get("/linking/componentLink?targetComponentURI=tcm:40-420-16&excludeTemplateURI=tcm:40-431-32"
                + "&showAnchor=true&linkText=Teaser"));
    }

    @Test
    public void dynamicComponentLinkPointsAtTheTargetPage() throws Exception {
        // The link goes to the page named by targetPageURI, and the decoded attribute follows
        // href.
        assertHtml("<a href=\"/alpha/index.html\" class=\"cp\">Teaser</a>",
            get("/linking/dynamicComponentLink?targetPageURI=tcm:40-400-64&targetComponentURI=tcm:40-420"
                + "&targetTemplateURI=tcm:40-430-32&linkTagAttributes=class%3D%22cp%22&linkText=Teaser"));
    }

    @Test
    public void binaryLinkPointsAtTheVariantUrl() throws Exception {
        // With no variantId the default variant's URL /alpha/logo.png is used, and the anchor is
        // added to it.
        assertHtml("<a href=\"/alpha/logo.png#top\">Logo</a>",
            get("/linking/binaryLink?binaryComponentURI=tcm:40-450&anchor=top&linkText=Logo"));
        // variantId=small selects the second variant row and its URL.
        assertHtml("<a href=\"/alpha/logo-small.png\">Logo</a>",
            get("/linking/binaryLink?binaryComponentURI=tcm:40-450&variantId=small&linkText=Logo"));
    }

    @Test
    public void unresolvableLinksGiveTheLinkTextOrNothing() throws Exception {
        // unparsable URIs
        assertHtml("Teaser", get("/linking/componentLink?targetComponentURI=no-uri&linkText=Teaser"));
        // Even on failure the status stays 200 with text/html; only the body is empty.
        assertHtml("", get("/linking/componentLink?targetComponentURI=no-uri&linkText=Teaser&showTextOnFail=false"));
        assertHtml("Teaser", get("/linking/dynamicComponentLink?targetPageURI=no-uri&targetComponentURI=tcm:40-420"
            + "&linkText=Teaser"));
        // The same rule holds for page links with an unparsable URI.
        assertHtml("", get("/linking/pageLink?targetPageURI=no-uri&linkText=Home&showTextOnFail=false"));
        // URIs of items that are not stored
        assertHtml("Home", get("/linking/pageLink?targetPageURI=tcm:40-499-64&linkText=Home"));
        // Item 499 is never seeded, so no variant is found.
        assertHtml("", get("/linking/binaryLink?binaryComponentURI=tcm:40-499&variantId=small&linkText=Logo"
            + "&showTextOnFail=false"));
    }
}
