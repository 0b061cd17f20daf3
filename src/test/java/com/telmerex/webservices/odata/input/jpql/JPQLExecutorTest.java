/*
 * Runs OData resource paths and query options against an in-memory H2 database and checks which
 * entries come back. loadContent runs once and first opens the storage so its tables exist. It
 * then replaces all rows of publications 901 and 902 with a small fixed set. Each test calls pages
 * or resolve, which parse the path, resolve it with a parameter map built from name/value pairs,
 * and cut each entry id down to the part after BASE. itemIds and sortedItemIds then pull item
 * numbers out of those ids, so tests can check either the feed order or only which items came
 * back.
 */
package com.telmerex.webservices.odata.input.jpql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.webservices.odata.input.ODataInputParser;
import com.telmerex.webservices.odata.input.jpql.syntax.SyntaxChecker.FilterErrorCode;
import com.telmerex.webservices.odata.model.ODataBase;
import com.telmerex.webservices.odata.model.ODataEntry;
import com.telmerex.webservices.odata.model.ODataErrorResponse;
import com.telmerex.webservices.odata.model.ODataFeed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries of the OData resolvers (ODataInputParser, resolver, JPQLExecutor) on the in-memory storage
 * of src/test/resources/cd_storage_conf.xml, with rows of publications 901 and 902.
 */
public class JPQLExecutorTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database open after its last connection closes,
     * so the rows loaded below outlive the try-with-resources that closes the loading connection
     * before any test runs.
     */
    private static final String DB_URL = "jdbc:h2:mem:odata;DB_CLOSE_DELAY=-1";
    /**
     * Service root handed to the resolver; resolve asserts that every entry id starts with it and
     * strips it, so expected ids are written relative to it.
     */
    private static final String BASE = "http://localhost/odata.svc/";

    @BeforeClass
    public static void loadContent() throws Exception {
        // Opening the storage creates its tables.
        StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
        // The deletes come before the inserts so the load can be repeated on a database that
        // already holds these publications' rows in this JVM; rows of other publications are left
        // alone.
        try (Connection connection = DriverManager.getConnection(DB_URL, "sa", "");
             Statement statement = connection.createStatement()) {
            for (String table : new String[] {"ITEMS", "STRUCTURE_GROUPS", "RELATED_KEYWORDS", "COMPONENT_PRESENTATIONS", "LINK_INFO"}) {
                statement.execute("DELETE FROM " + table + " WHERE PUBLICATION_ID IN (901, 902)");
            }
            statement.execute("DELETE FROM PUBLICATIONS WHERE ID IN (901, 902)");
            statement.execute("INSERT INTO PUBLICATIONS (ID, TITLE) VALUES (901, 'Web'), (902, 'Mobile')");
            // Publication 901 gets items 1 to 4 of ITEM_TYPE 64 and item 50 of type 16, which the
            // tests expect never to appear among Pages. Publication 902's only item is also item
            // 1, so only the publication filter tells the two apart. Item 1 of 901, item 50 and
            // item 1 of 902 share one creation minute and differ only in seconds.
            statement.execute("INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, CREATION_DATE) VALUES"
                    + " (901, 1, 64, 'Home', 'ann', TIMESTAMP '2020-01-15 10:30:45'),"
                    + " (901, 2, 64, 'About', 'bob', TIMESTAMP '2020-01-15 11:00:00'),"
                    + " (901, 3, 64, 'Contact', 'ann', TIMESTAMP '2020-03-01 09:00:00'),"
                    + " (901, 4, 64, 'News', 'bob', TIMESTAMP '2021-06-30 12:00:00'),"
                    + " (901, 50, 16, 'Teaser', 'ann', TIMESTAMP '2020-01-15 10:30:00'),"
                    + " (902, 1, 64, 'Home', 'bob', TIMESTAMP '2020-01-15 10:30:10')");
            // Structure group 7 is matched by keyword id 7 in RELATED_KEYWORDS, which ties items 2
            // and 3 to it; that is the pair StructureGroups(Id=7,...)/Pages is expected to return.
            statement.execute("INSERT INTO STRUCTURE_GROUPS (PUBLICATION_ID, ID, TITLE, DEPTH, NODE_LEFT, NODE_RIGHT) VALUES"
                    + " (901, 7, 'Company', 1, 2, 3)");
            statement.execute("INSERT INTO RELATED_KEYWORDS (PUBLICATION_ID, ITEM_ID, KEYWORD_ID, TAX_FACET_TYPE) VALUES"
                    + " (901, 2, 7, 4), (901, 3, 7, 4)");
            statement.execute("INSERT INTO COMPONENT_PRESENTATIONS (PUBLICATION_ID, COMPONENT_ID, TEMPLATE_ID, CONTENT) VALUES"
                    + " (901, 50, 60, 'a'), (901, 51, 60, 'b'), (901, 52, 61, 'c')");
            // Page 1 links component 50 with template 60 and component 52 with template 61, and
            // page 2 links 51 with 60. So page 1's ComponentPresentations must give exactly 50/60
            // and 52/61, and 51/60 must be left out although it belongs to the same publication.
            statement.execute("INSERT INTO LINK_INFO (PUBLICATION_ID, PAGE_ID, COMPONENT_POSITION, COMPONENT_ID, TEMPLATE_ID) VALUES"
                    + " (901, 1, 0, 50, 60), (901, 1, 1, 52, 61), (901, 2, 0, 51, 60)");
        }
    }

    @Test
    public void pagesAreFilteredByPublicationAndFilter() throws Exception {
        // Item 50 is absent from 901's list, and 902 returns only its own item 1, although 901 has
        // an item 1 too.
        assertEquals(Arrays.asList(1, 2, 3, 4), sortedItemIds(pages(901)));
        assertEquals(Arrays.asList("Pages(ItemId=1,PublicationId=902)"), pages(902));
        assertEquals(Arrays.asList(1), sortedItemIds(pages(901, "$filter", "Title eq 'Home'")));
        // A datetime without seconds matches its whole minute.
        assertEquals(Arrays.asList(1), sortedItemIds(pages(901, "$filter", "CreationDate eq datetime'2020-01-15T10:30'")));
        // The range covers the month of items 1 and 2 only; items 3 and 4 were created later, and
        // ge/lt make the lower bound inclusive and the upper one exclusive.
        assertEquals(Arrays.asList(1, 2), sortedItemIds(pages(901, "$filter",
                "CreationDate ge datetime'2020-01-01T00:00' and CreationDate lt datetime'2020-02-01T00:00'")));
        // Author is compared with the TRUSTEE column. The and-branch keeps item 3, since item 1
        // fails Title ne 'Home' and item 50 is not a page. The or-branch adds item 4 by its title,
        // giving 3 and 4.
        assertEquals(Arrays.asList(3, 4), sortedItemIds(pages(901, "$filter", "(Author eq 'ann' and Title ne 'Home') or Title eq 'News'")));
    }

    @Test
    public void pagesAreOrderedAndCut() throws Exception {
        // Titles in descending order are News, Home, Contact, About, i.e. items 4, 1, 3, 2;
        // itemIds keeps the feed order, so the order is asserted here.
        assertEquals(Arrays.asList(4, 1, 3, 2), itemIds(pages(901, "$orderby", "Title desc")));
        // Ascending order is About(2), Contact(3), Home(1), News(4); skipping one and then taking
        // two gives 3, 1.
        assertEquals(Arrays.asList(3, 1), itemIds(pages(901, "$orderby", "Title", "$top", "2", "$skip", "1")));
        // Both TRUSTEE values match, so all four pages pass the filter. By creation time they run
        // 1, 2, 3, 4, and skip 1, top 2 leaves 2, 3.
        assertEquals(Arrays.asList(2, 3), itemIds(pages(901, "$orderby", "CreationDate", "$top", "2", "$skip", "1",
                "$filter", "Author eq 'ann' or Author eq 'bob'")));
    }

    @Test
    public void joinQueriesFollowRelatedKeywordsAndLinkInfo() throws Exception {
        assertEquals(Arrays.asList(2, 3), sortedItemIds(resolve("StructureGroups(Id=7,PublicationId=901)/Pages")));
        // Sorted first, because the order of the joined feed is not part of the check; each id
        // lists PublicationId, ComponentId and TemplateId in that order.
        assertEquals(Arrays.asList("ComponentPresentations(PublicationId=901,ComponentId=50,TemplateId=60)",
                "ComponentPresentations(PublicationId=901,ComponentId=52,TemplateId=61)"),
                sorted(resolve("Pages(ItemId=1,PublicationId=901)/ComponentPresentations")));
    }

    @Test
    public void nonIntegerTopIsRejectedWithItsCode() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("$top", "ten");
        try {
            // Calls the executor directly with an unparsed $top, so the value reaches the
            // executor's own integer check.
            JPQLExecutor.getExecutor(PageMeta.class).addParam("publicationId", 901).executeList(params);
            // fail throws AssertionError, which the catch of JPQLExecutionException below does not
            // swallow, so accepting "ten" fails the test.
            fail("accepted $top=ten");
        } catch (JPQLExecutionException e) {
            assertEquals(FilterErrorCode.FILTER_TOP_IS_NOT_INTEGER, e.getErrorCode());
        }
    }

    private static List<String> pages(int publicationId, String... params) throws Exception {
        return resolve("Publications(" + publicationId + ")/Pages", params);
    }

    /**
     * @return the entry ids of the feed the resource path gives (relative to the service root)
     */
    private static List<String> resolve(String resourcePath, String... params) throws Exception {
        Map<String, String> requestParams = new HashMap<String, String>();
        // params are read as name/value pairs: an odd count makes params[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
        for (int i = 0; i < params.length; i += 2) {
            requestParams.put(params[i], params[i + 1]);
        }
        // The third argument is BASE plus the path with no query string; query options reach the
        // resolver only through requestParams.
        ODataBase result = ODataInputParser.parse(resourcePath).getResolver().resolve(requestParams, BASE, BASE + resourcePath);
        // An error response fails the test with its message before the cast to ODataFeed below.
        if (result instanceof ODataErrorResponse) {
            fail(resourcePath + ": " + ((ODataErrorResponse) result).getMessage());
        }
        List<String> ids = new ArrayList<String>();
        for (ODataEntry entry : ((ODataFeed) result).getEntries()) {
            assertTrue(entry.getId(), entry.getId().startsWith(BASE));
            ids.add(entry.getId().substring(BASE.length()));
        }
        return ids;
    }

    private static List<Integer> itemIds(List<String> pageIds) {
        List<Integer> itemIds = new ArrayList<Integer>();
        for (String id : pageIds) {
            // Only a page id of publication 901 matches, e.g. "Pages(ItemId=3,PublicationId=901)"
            // gives 3. Any other id comes back unchanged from replaceAll and Integer.valueOf
            // throws NumberFormatException, so these helpers serve 901 feeds only.
            itemIds.add(Integer.valueOf(id.replaceAll("^Pages\\(ItemId=(\\d+),PublicationId=901\\)$", "$1")));
        }
        return itemIds;
    }

    private static List<Integer> sortedItemIds(List<String> pageIds) {
        List<Integer> itemIds = itemIds(pageIds);
        // Sorts the new list in place; the caller's list of ids is not touched.
        Collections.sort(itemIds);
        return itemIds;
    }

    private static List<String> sorted(List<String> ids) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(ids);
        return ids;
    }
}
