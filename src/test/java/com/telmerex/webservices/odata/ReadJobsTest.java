/*
 * Runs the read side of the OData service over HTTP. Atom bodies are parsed with a namespace-aware
 * DOM and JSON bodies with Jettison. loadContent runs once before all tests: it deletes every row
 * of publications 1 and 2 from each content table, then inserts one fixed data set. Every test
 * only sends GET requests, so no test depends on the effects of another. SETS drives the generic
 * checks on the service document, the metadata and the feeds. The private helpers at the end share
 * the checks of status, content type and error body shape, and ids reduces a JSON feed to entry
 * keys relative to the service root.
 */
package com.telmerex.webservices.odata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;

import java.io.StringReader;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The read jobs of jobs.md (§1-§11) through the running web application, on content of publications 1 and 2:
 * publication 1 has pages 10-15 (template 30; page 10 in structure group 6 below root 5, with page content,
 * custom meta 9001, keyword 101 and component presentation 20/31), component 20 (schema 40, custom meta 9002,
 * keyword 101), templates 30 and 31, keyword 100 (taxonomy 99) with child 101, and binary 50 (image/png) with
 * its default variant and bytes; publication 2 has page 10 only. The test copy of cd_webservice_conf.xml sets
 * DefaultTop 5.
 */
public class ReadJobsTest extends WebAppTestBase {

    /**
     * Namespace URIs passed to getElementsByTagNameNS and getAttributeNS. XML is the namespace of
     * the xml: prefix, so XML with "base" reads xml:base and XML with "lang" reads xml:lang.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String APP = "http://www.w3.org/2007/app";
    private static final String EDMX = "http://schemas.microsoft.com/ado/2007/06/edmx";
    private static final String EDM = "http://schemas.microsoft.com/ado/2007/05/edm";
    private static final String DATA = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    private static final String META = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    private static final String XML = "http://www.w3.org/XML/1998/namespace";
    /**
     * Expected body of the binary $value test. It must stay equal to the CONTENT value inserted
     * for binary 50 below, because assertArrayEquals compares every byte.
     */
    private static final byte[] PNG_BYTES = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    /** The 13 entity sets and their entity types. */
    private static final Map<String, String> SETS = new LinkedHashMap<String, String>();
    static {
        // Alternating entity set name and entity type name. The tests compare key sets or look up
        // by key, so only the pairs matter, not their order.
        String[] pairs = {"Publications", "Publication", "Pages", "Page", "Components", "Component",
            "ComponentPresentations", "ComponentPresentation", "CustomMetas", "CustomMeta", "Keywords", "Keyword",
            "StructureGroups", "StructureGroup", "Schemas", "Schema", "Templates", "Template",
            "PageContents", "PageContent", "Binaries", "Binary", "BinaryVariants", "BinaryVariant",
            "BinaryContents", "BinaryContent"};
        // Steps two at a time, so pairs must have an even length, or pairs[i + 1] runs past the
        // end.
        for (int i = 0; i < pairs.length; i += 2) {
            SETS.put(pairs[i], pairs[i + 1]);
        }
    }

    @BeforeClass
    public static void loadContent() throws Exception {
        // Opening the storage creates its tables.
        StorageManagerFactory.getDefaultDAO(StorageTypeMapping.QUERY);
        // Every table keyed by PUBLICATION_ID is cleared for publications 1 and 2 before the
        // PUBLICATIONS rows. The inserts below then meet no leftover rows with the same keys from
        // an earlier run.
        for (String table : new String[] {"ITEMS", "SCHEMAS", "STRUCTURE_GROUPS", "KEYWORDS", "RELATED_KEYWORDS",
                "CUSTOM_META", "BINARIES", "BINARY_VARIANTS", "BINARY_CONTENTS", "PAGE_CONTENTS",
                "COMPONENT_PRESENTATIONS", "COMPONENT_PRESENTATION_META", "LINK_INFO"}) {
            sql("DELETE FROM " + table + " WHERE PUBLICATION_ID IN (1, 2)");
        }
        sql("DELETE FROM PUBLICATIONS WHERE ID IN (1, 2)");
        // The counts below rest on these rows. Publication 1 has six pages, so DefaultTop 5 cuts
        // its feed to five. Only pages 10 and 12 of publication 1 have trustee ann. Publication 2
        // has no component, which gives the empty feeds. Keyword 101 names keyword 100 as its
        // PARENT, and structure group 6 names group 5. Custom meta 9001 holds an ampersand and
        // double quotes for the escaping checks.
        sql("INSERT INTO PUBLICATIONS (ID, TITLE, PUBLICATION_KEY, PUBLICATION_PATH, PUBLICATION_URL, MULTIMEDIA_PATH,"
                + " MULTIMEDIA_URL) VALUES (1, 'Web', 'web', '/web', '/web', '/web/media', '/web/media'),"
                + " (2, 'Mobile', 'mobile', '/mobile', '/m', '/mobile/media', '/m/media')",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, INITIAL_PUBLISH_DATE, LAST_PUBLISH_DATE, MODIFICATION_DATE,"
                + " FILE_NAME, URL, TEMPLATE_ID) VALUES"
                + " (1, 10, 64, 'Home', 'ann', 1, 0, 1, TIMESTAMP '2020-01-15 10:30:45', TIMESTAMP '2020-01-16 08:00:00',"
                + " TIMESTAMP '2020-02-01 08:00:00', TIMESTAMP '2020-01-20 09:00:00', 'index.html', '/index.html', 30),"
                + " (1, 11, 64, 'About', 'bob', 1, 0, 1, TIMESTAMP '2020-01-15 11:00:00', NULL, NULL, TIMESTAMP '2021-09-01 12:00:00',"
                + " 'about.html', '/company/about.html', 30),"
                + " (1, 12, 64, 'Contact', 'ann', 1, 0, 1, TIMESTAMP '2020-03-01 09:00:00', NULL, NULL, TIMESTAMP '2021-09-01 12:00:00',"
                + " 'contact.html', '/contact.html', 30),"
                + " (1, 13, 64, 'News', 'bob', 1, 0, 1, TIMESTAMP '2021-06-30 12:00:00', NULL, NULL, TIMESTAMP '2021-09-01 12:00:00',"
                + " 'news.html', '/news.html', 30),"
                + " (1, 14, 64, 'Jobs', 'cid', 1, 0, 1, TIMESTAMP '2021-07-01 12:00:00', NULL, NULL, TIMESTAMP '2021-09-01 12:00:00',"
                + " 'jobs.html', '/jobs.html', 30),"
                + " (1, 15, 64, 'Legal', 'cid', 1, 0, 1, TIMESTAMP '2021-08-01 12:00:00', NULL, NULL, TIMESTAMP '2021-09-01 12:00:00',"
                + " 'legal.html', '/legal.html', 30),"
                + " (2, 10, 64, 'Home', 'ann', 1, 0, 1, TIMESTAMP '2020-01-15 10:30:45', NULL, NULL, TIMESTAMP '2021-09-01 12:00:00',"
                + " 'index.html', '/index.html', 30)",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, MODIFICATION_DATE, SCHEMA_ID, MULTIMEDIA) VALUES"
                + " (1, 20, 16, 'Teaser', 'ann', 2, 1, 1, TIMESTAMP '2020-01-10 10:00:00', TIMESTAMP '2020-01-11 10:00:00',"
                + " 40, FALSE)",
            "INSERT INTO ITEMS (PUBLICATION_ID, ITEM_ID, ITEM_TYPE, TITLE, TRUSTEE, MAJOR_VERSION, MINOR_VERSION,"
                + " OWNING_PUBLICATION, CREATION_DATE, MODIFICATION_DATE, PRIORITY, OUTPUT_FORMAT) VALUES"
                + " (1, 30, 32, 'Page Layout', 'ann', 1, 0, 1, TIMESTAMP '2020-01-01 10:00:00', TIMESTAMP '2020-01-02 10:00:00',"
                + " 100, 'HTML Document'),"
                + " (1, 31, 32, 'Teaser Template', 'ann', 1, 0, 1, TIMESTAMP '2020-01-01 10:00:00',"
                + " TIMESTAMP '2020-01-02 10:00:00', 200, 'HTML Fragment')",
            "INSERT INTO SCHEMAS (PUBLICATION_ID, SCHEMA_ID, TITLE) VALUES (1, 40, 'Article')",
            "INSERT INTO STRUCTURE_GROUPS (PUBLICATION_ID, ID, TITLE, DIRECTORY, DEPTH, NODE_LEFT, NODE_RIGHT, PARENT)"
                + " VALUES (1, 5, 'Root', '', 0, 1, 4, NULL), (1, 6, 'Company', 'company', 1, 2, 3, 'tcm:1-5-4')",
            "INSERT INTO KEYWORDS (PUBLICATION_ID, ID, ITEM_TYPE, TAXONOMY_ID, NAME, DESCRIPTION, PARENT, HAS_CHILDREN,"
                + " IS_ABSTRACT, NAVIGABLE, KEYWORD_KEY, DEPTH, NODE_LEFT, NODE_RIGHT, TOTAL_RELATED_ITEMS) VALUES"
                + " (1, 100, 1024, 99, 'Colours', 'All colours', NULL, TRUE, TRUE, FALSE, 'colours', 1, 2, 5, 0),"
                + " (1, 101, 1024, 99, 'Red', 'The colour red', 'tcm:1-100-1024', FALSE, FALSE, TRUE, 'red', 2, 3, 4, 2)",
            "INSERT INTO RELATED_KEYWORDS (PUBLICATION_ID, ITEM_ID, KEYWORD_ID, TAXONOMY_ID, TAX_FACET_TYPE) VALUES"
                + " (1, 10, 6, NULL, 4), (1, 10, 101, 99, 64), (1, 20, 101, 99, 64)",
            "INSERT INTO CUSTOM_META (CUSTOM_META_VALUE_ID, PUBLICATION_ID, ITEM_ID, ITEM_TYPE, KEY_NAME, KEY_TYPE,"
                + " STRING_VALUE, FLOAT_VALUE) VALUES (9001, 1, 10, 64, 'section', 1, 'news & \"events\"', NULL),"
                + " (9002, 1, 20, 16, 'rating', 3, NULL, 4.5)",
            "INSERT INTO BINARIES (PUBLICATION_ID, ITEM_ID, BINARY_TYPE) VALUES (1, 50, 'image/png')",
            "INSERT INTO BINARY_VARIANTS (PUBLICATION_ID, BINARY_ID, VARIANT_ID, PATH, URL, DESCRIPTION, IS_COMPONENT,"
                + " BINARY_TYPE) VALUES (1, 50, '[#def#]', '/web/media/logo.png', '/media/logo.png', 'Logo', TRUE, 'image/png')",
            "INSERT INTO BINARY_CONTENTS (PUBLICATION_ID, BINARY_ID, VARIANT_ID, CONTENT) VALUES"
                + " (1, 50, '[#def#]', X'89504E470D0A1A0A')",
            "INSERT INTO PAGE_CONTENTS (PUBLICATION_ID, PAGE_ID, CONTENT, CHAR_SET) VALUES"
                + " (1, 10, '<html>Home</html>', 'UTF-8'), (1, 11, '<html>About</html>', 'UTF-8')",
            "INSERT INTO COMPONENT_PRESENTATIONS (PUBLICATION_ID, COMPONENT_ID, TEMPLATE_ID, CONTENT) VALUES"
                + " (1, 20, 31, '<div>Teaser</div>')",
            "INSERT INTO COMPONENT_PRESENTATION_META (PUBLICATION_ID, COMPONENT_ID, TEMPLATE_ID, OUTPUT_FORMAT, ENCODING)"
                + " VALUES (1, 20, 31, 'HTML Fragment', 'UTF-8')",
            "INSERT INTO LINK_INFO (PUBLICATION_ID, PAGE_ID, COMPONENT_POSITION, COMPONENT_ID, TEMPLATE_ID,"
                + " TEMPLATE_PRIORITY, URL) VALUES (1, 10, 0, 20, 31, 200, '/index.html')");
    }

    /** §1: the service document lists the 13 entity sets, in Atom and in JSON. */
    @Test
    public void serviceDocumentListsTheEntitySets() throws Exception {
        // The service root with a trailing slash gives the Atom service document.
        HttpResponse<String> atom = get("/odata.svc/");
        assertOk(atom, "application/atom+xml");
        assertTrue(atom.headers().firstValue("DataServiceVersion").isPresent());
        Element service = xml(atom).getDocumentElement();
        assertEquals(APP, service.getNamespaceURI());
        assertEquals("service", service.getLocalName());
        // xml:base must be the absolute service root, including its trailing slash, because the
        // collection hrefs are relative to it.
        assertEquals(base + "/odata.svc/", service.getAttributeNS(XML, "base"));
        assertEquals("Default", text(service, ATOM, "title", 0));
        // The hrefs are gathered into a set, so the order of the collections is not checked, and a
        // duplicate would go unnoticed.
        Set<String> hrefs = new HashSet<String>();
        NodeList collections = service.getElementsByTagNameNS(APP, "collection");
        for (int i = 0; i < collections.getLength(); i++) {
            hrefs.add(((Element) collections.item(i)).getAttribute("href"));
        }
        assertEquals(SETS.keySet(), hrefs);

        // This path has no slash before the query, so it also checks that the bare service root
        // answers.
        HttpResponse<String> json = get("/odata.svc?$format=json");
        assertOk(json, "application/json");
        // The JSON service document is d.EntitySets, an array of set names.
        JSONArray sets = new JSONObject(json.body()).getJSONObject("d").getJSONArray("EntitySets");
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < sets.length(); i++) {
            names.add(sets.getString(i));
        }
        assertEquals(SETS.keySet(), names);
    }

    /** §2: $metadata is EDMX, whatever format is asked for (quirk: labelled as JSON with $format=json). */
    @Test
    public void metadataDescribesTheEntityModel() throws Exception {
        HttpResponse<String> response = get("/odata.svc/$metadata");
        assertOk(response, "application/atom+xml");
        Element edmx = xml(response).getDocumentElement();
        assertEquals(EDMX, edmx.getNamespaceURI());
        assertEquals("Edmx", edmx.getLocalName());
        Element dataServices = (Element) edmx.getElementsByTagNameNS(EDMX, "DataServices").item(0);
        // DataServiceVersion sits on DataServices, in the metadata namespace rather than the EDMX
        // namespace.
        assertEquals("1.0", dataServices.getAttributeNS(META, "DataServiceVersion"));
        Element schema = (Element) dataServices.getElementsByTagNameNS(EDM, "Schema").item(0);
        assertEquals("Telmerex.ContentDelivery", schema.getAttribute("Namespace"));
        Element container = (Element) schema.getElementsByTagNameNS(EDM, "EntityContainer").item(0);
        assertEquals("ContentDeliveryService", container.getAttribute("Name"));
        assertEquals("true", container.getAttributeNS(META, "IsDefaultEntityContainer"));
        Map<String, String> entitySets = new LinkedHashMap<String, String>();
        NodeList sets = container.getElementsByTagNameNS(EDM, "EntitySet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            entitySets.put(set.getAttribute("Name"), set.getAttribute("EntityType"));
        }
        // The size check together with a lookup for every key makes the two maps hold the same
        // sets. A missing key returns null and fails the equality.
        assertEquals(SETS.size(), entitySets.size());
        for (Map.Entry<String, String> set : SETS.entrySet()) {
            assertEquals("Telmerex.ContentDelivery." + set.getValue(), entitySets.get(set.getKey()));
        }
        NodeList types = schema.getElementsByTagNameNS(EDM, "EntityType");
        for (int i = 0; i < types.getLength(); i++) {
            Element type = (Element) types.item(i);
            // DOM getAttributeNS returns "" for an attribute that is absent, so only BinaryContent
            // may carry HasStream="true" and every other type must have no HasStream. The type
            // name is the failure message.
            assertEquals(type.getAttribute("Name"), type.getAttribute("Name").equals("BinaryContent") ? "true" : "",
                    type.getAttributeNS(META, "HasStream"));
        }

        // With $format=json the Content-Type says JSON, yet the body still parses as XML with an
        // Edmx root.
        HttpResponse<String> asJson = get("/odata.svc/$metadata?$format=json");
        assertOk(asJson, "application/json");
        assertEquals("Edmx", xml(asJson).getDocumentElement().getLocalName());
    }

    /** §3: every entity set is a feed in Atom and in JSON; an empty result is an empty feed. */
    @Test
    public void everyEntitySetIsAFeed() throws Exception {
        for (Map.Entry<String, String> set : SETS.entrySet()) {
            String type = "Telmerex.ContentDelivery." + set.getValue();
            // Only publication 1: other test classes store content of their own, not always with an updated date.
            String query = "?$filter=" + encode(set.getKey().equals("Publications") ? "Id eq 1" : "PublicationId eq 1");
            // Passing the set name as the assertion message lets a failure in the loop name the
            // set that broke.
            HttpResponse<String> atom = get("/odata.svc/" + set.getKey() + query);
            assertOk(atom, "application/atom+xml");
            Element feed = xml(atom).getDocumentElement();
            assertEquals(set.getKey(), "feed", feed.getLocalName());
            assertEquals(ATOM, feed.getNamespaceURI());
            assertEquals(base + "/odata.svc/", feed.getAttributeNS(XML, "base"));
            assertEquals(base + "/odata.svc/" + set.getKey(), text(feed, ATOM, "id", 0));
            NodeList entries = feed.getElementsByTagNameNS(ATOM, "entry");
            // Every set has at least one row for publication 1 in loadContent, so an empty feed
            // here means the filter or the set failed.
            assertTrue(set.getKey(), entries.getLength() > 0);
            for (int i = 0; i < entries.getLength(); i++) {
                Element category = (Element) ((Element) entries.item(i)).getElementsByTagNameNS(ATOM, "category").item(0);
                assertEquals(type, category.getAttribute("term"));
            }
            HttpResponse<String> json = get("/odata.svc/" + set.getKey() + query + "&$format=json");
            assertOk(json, "application/json");
            JSONArray results = new JSONObject(json.body()).getJSONObject("d").getJSONArray("results");
            assertTrue(set.getKey(), results.length() > 0);
            for (int i = 0; i < results.length(); i++) {
                assertEquals(type, results.getJSONObject(i).getJSONObject("__metadata").getString("type"));
            }
        }
        // Navigation from the publication, with a filter on top. entry(..., 0) takes the first
        // entry in document order.
        Element page = entry(xml(get("/odata.svc/Publications(1)/Pages?$filter=ItemId%20eq%2010")).getDocumentElement(), 0);
        assertEquals(base + "/odata.svc/Pages(ItemId=10,PublicationId=1)", text(page, ATOM, "id", 0));
        assertEquals("Home", text(page, ATOM, "title", 0));
        Element itemId = (Element) page.getElementsByTagNameNS(DATA, "ItemId").item(0);
        assertEquals("Edm.Int32", itemId.getAttributeNS(META, "type"));
        assertEquals("10", itemId.getTextContent());
        // The navigation href is relative to the feed's xml:base, not absolute.
        assertEquals("Pages(ItemId=10,PublicationId=1)/PageContent", link(page, "PageContent").getAttribute("href"));
        assertEquals(DATA + "/related/PageContent", link(page, "PageContent").getAttribute("rel"));

        // Publication 2 has no components, so an empty feed is expected in both formats, with
        // status 200 and no error.
        assertEquals(0, xml(get("/odata.svc/Publications(2)/Components")).getElementsByTagNameNS(ATOM, "entry").getLength());
        assertEquals(0, results("/odata.svc/Publications(2)/Components?$format=json").length());
    }

    /** §4: one entry by key, and the error bodies for a key that does not parse and for a missing entry. */
    @Test
    public void oneEntryByKey() throws Exception {
        HttpResponse<String> atom = get("/odata.svc/Pages(ItemId=11,PublicationId=1)");
        assertOk(atom, "application/atom+xml");
        Element entry = xml(atom).getDocumentElement();
        assertEquals("entry", entry.getLocalName());
        assertEquals(base + "/odata.svc/", entry.getAttributeNS(XML, "base"));
        assertEquals(base + "/odata.svc/Pages(ItemId=11,PublicationId=1)", text(entry, ATOM, "id", 0));
        assertEquals("About", text(entry, ATOM, "title", 0));
        // The Atom author name carries the TRUSTEE column.
        assertEquals("bob", text(entry, ATOM, "name", 0));
        // PagePath carries the FILE_NAME column ("about.html"), not the URL "/company/about.html".
        assertEquals("about.html", text(entry, DATA, "PagePath", 0));
        // Page 11 was inserted with a NULL INITIAL_PUBLISH_DATE, so the property must come back
        // marked m:null="true".
        assertEquals("true", ((Element) entry.getElementsByTagNameNS(DATA, "InitialPublishDate").item(0))
                .getAttributeNS(META, "null"));

        JSONObject publication = new JSONObject(get("/odata.svc/Publications(1)?$format=json").body()).getJSONObject("d");
        assertEquals(base + "/odata.svc/Publications(1)", publication.getJSONObject("__metadata").getString("uri"));
        // The expected value is a boxed Integer, so Id must be a JSON number, not a string.
        assertEquals(1, publication.get("Id"));
        assertEquals("web", publication.getString("Key"));
        // Navigation properties that are not expanded appear in JSON as __deferred objects that
        // hold only their URI.
        assertEquals(base + "/odata.svc/Publications(1)/Pages",
                publication.getJSONObject("Pages").getJSONObject("__deferred").getString("uri"));

        // A key that does not parse gives an Atom error body, and its message names the expected
        // key form.
        assertError(get("/odata.svc/Pages(ItemId=x,PublicationId=1)"),
                "Unable to parse page identifier, use Pages(ItemId=integer,PublicationId=integer)");
        // A key that parses but matches no row gives a different message; here it is checked in
        // the JSON error form.
        assertJsonError(get("/odata.svc/Pages(ItemId=99,PublicationId=1)?$format=json"),
                "Unable to build page entry: No resource was found for the requested item");
        assertError(get("/odata.svc/ComponentPresentations(PublicationId=1,ComponentId=x,TemplateId=31)"),
                "Unable to parse identifier, use ComponentPresentations(PublicationId=integer,ComponentId=integer,TemplateId=integer)");
        // the lowercase key spelling
        assertEquals(base + "/odata.svc/CustomMetas(Id=9001)",
                text(xml(get("/odata.svc/CustomMetas(id=9001)")).getDocumentElement(), ATOM, "id", 0));
    }

    /** §5: navigation from an entry to a feed or an entry. */
    @Test
    public void navigationFollowsRelations() throws Exception {
        // $top=10 overrides DefaultTop 5, so all six pages come back, in ItemId order.
        assertEquals(Arrays.asList("Pages(ItemId=10,PublicationId=1)", "Pages(ItemId=11,PublicationId=1)",
                "Pages(ItemId=12,PublicationId=1)", "Pages(ItemId=13,PublicationId=1)", "Pages(ItemId=14,PublicationId=1)",
                "Pages(ItemId=15,PublicationId=1)"), ids("/odata.svc/Publications(1)/Pages?$top=10&$orderby=ItemId"));
        assertEquals(Arrays.asList("ComponentPresentations(PublicationId=1,ComponentId=20,TemplateId=31)"),
                ids("/odata.svc/Pages(ItemId=10,PublicationId=1)/ComponentPresentations"));
        assertEquals(Arrays.asList("Keywords(Id=101,TaxonomyId=99,PublicationId=1)"),
                ids("/odata.svc/Keywords(Id=100,TaxonomyId=99,PublicationId=1)/Children"));
        // Keyword 101 is linked to item 10 and to component 20 in RELATED_KEYWORDS, but only page
        // 10 is listed, so the Pages navigation keeps pages only.
        assertEquals(Arrays.asList("Pages(ItemId=10,PublicationId=1)"),
                ids("/odata.svc/Keywords(Id=101,TaxonomyId=99,PublicationId=1)/Pages"));
        // The returned key lists PublicationId before Id, while the request gave Id first, so ids
        // come back in the service's own key order.
        assertEquals(Arrays.asList("StructureGroups(PublicationId=1,Id=6)"),
                ids("/odata.svc/StructureGroups(Id=5,PublicationId=1)/Children"));

        HttpResponse<String> parent = get("/odata.svc/Keywords(Id=101,TaxonomyId=99,PublicationId=1)/Parent?$format=json");
        assertOk(parent, "application/json");
        assertEquals("Colours", new JSONObject(parent.body()).getJSONObject("d").getString("Title"));
        Element group = xml(get("/odata.svc/Pages(ItemId=10,PublicationId=1)/StructureGroup")).getDocumentElement();
        // The page's structure group is 6, the child group, not root 5.
        assertEquals(base + "/odata.svc/StructureGroups(PublicationId=1,Id=6)", text(group, ATOM, "id", 0));
        // a binary content links its variant as a related entry, not as a second edit link
        Element content = xml(get("/odata.svc/BinaryContents(BinaryId=50,PublicationId=1,VariantId=ZGVmYXVsdA==)")).getDocumentElement();
        // link skips edit links, so this finds the BinaryVariant link only if it uses the related
        // rel.
        assertEquals(DATA + "/related/BinaryVariant", link(content, "BinaryVariant").getAttribute("rel"));
    }

    /** §6: $filter, $orderby, $top, $skip and DefaultTop on a feed; the errors for a bad $top and an unknown property. */
    @Test
    public void feedsAreFilteredOrderedAndPaged() throws Exception {
        // Shared JSON feed path; the helpers append further options with "&".
        String pages = "/odata.svc/Publications(1)/Pages?$format=json";
        // Author ann in publication 1 matches pages 10 ("Home") and 12 ("Contact"). Title desc
        // puts "Home" before "Contact", which gives 10 and then 12.
        assertEquals(Arrays.asList("Pages(ItemId=10,PublicationId=1)", "Pages(ItemId=12,PublicationId=1)"),
                ids(pages + "&$filter=" + encode("Author eq 'ann'") + "&$orderby=" + encode("Title desc")));
        // Ordered by ItemId the pages are 10 to 15. $skip=1 drops 10, and $top=2 keeps 11 and 12.
        assertEquals(Arrays.asList("Pages(ItemId=11,PublicationId=1)", "Pages(ItemId=12,PublicationId=1)"),
                ids(pages + "&$orderby=ItemId&$top=2&$skip=1"));
        // The literal stops at minutes, yet it still matches page 10 of publication 2, whose
        // stored creation time also has seconds.
        assertEquals(Arrays.asList("Pages(ItemId=10,PublicationId=2)"),
                ids("/odata.svc/Pages?$format=json&$filter=" + encode("PublicationId eq 2 and CreationDate eq datetime'2020-01-15T10:30'")));
        // six fraction digits are microseconds: 10:30:44.500000 is before the page's 10:30:45
        assertEquals(Arrays.asList("Pages(ItemId=10,PublicationId=2)"),
                ids("/odata.svc/Pages?$format=json&$filter=" + encode("PublicationId eq 2 and CreationDate gt datetime'2020-01-15T10:30:44.500000'")));
        // DefaultTop 5 applies when no $top is given.
        assertEquals(5, results(pages).length());
        // a '$' in a string literal of a function
        assertEquals(0, results(pages + "&$filter=" + encode("substringof('US$', Title)")).length());

        // A $top that is not an integer gives an Atom error body, not an HTTP error status.
        assertError(get("/odata.svc/Publications(1)/Pages?$top=ten"),
                "Filter syntax error. value for top has to be of Integer type.");
        // The message for an unknown property names the storage class behind the Pages set.
        assertJsonError(get(pages + "&$filter=" + encode("Foo eq 1")),
                "'Foo' is not property of entity: 'com.telmerex.storage.PageMeta'");
    }

    /** §7: $expand puts the related entry or feed inline. */
    @Test
    public void expandInlinesRelatedEntries() throws Exception {
        // Two navigation properties are expanded at once, separated by a comma.
        Element page = xml(get("/odata.svc/Pages(ItemId=10,PublicationId=1)?$expand=PageContent,ComponentPresentations"))
                .getDocumentElement();
        // The inline content sits inside the link element, so it is looked up under the link found
        // by title.
        Element content = (Element) link(page, "PageContent").getElementsByTagNameNS(META, "inline").item(0);
        assertEquals(base + "/odata.svc/PageContents(PageId=10,PublicationId=1)", text(content, ATOM, "id", 0));
        Element presentations = (Element) link(page, "ComponentPresentations").getElementsByTagNameNS(META, "inline").item(0);
        // An expanded collection is wrapped as a whole feed inside m:inline.
        assertEquals("feed", ((Element) presentations.getElementsByTagNameNS(ATOM, "feed").item(0)).getLocalName());
        assertEquals(base + "/odata.svc/ComponentPresentations(PublicationId=1,ComponentId=20,TemplateId=31)",
                text(entry(presentations, 0), ATOM, "id", 0));

        // A slash in $expand expands through two levels: from the page to its presentations, and
        // from each presentation to its component.
        JSONObject json = new JSONObject(get("/odata.svc/Pages(ItemId=10,PublicationId=1)?$format=json"
                + "&$expand=ComponentPresentations/Component").body()).getJSONObject("d");
        JSONObject presentation = json.getJSONArray("ComponentPresentations").getJSONObject(0);
        // The presentation content is the CONTENT inserted in COMPONENT_PRESENTATIONS for
        // component 20 and template 31.
        assertEquals("<div>Teaser</div>", presentation.getString("PresentationContent"));
        assertEquals("Teaser", presentation.getJSONObject("Component").getString("Title"));
    }

    /** §8: a single property in XML and JSON, and its raw value. */
    @Test
    public void singlePropertyAndItsValue() throws Exception {
        HttpResponse<String> xml = get("/odata.svc/Pages(ItemId=10,PublicationId=1)/ItemId");
        assertOk(xml, "application/atom+xml");
        Element itemId = xml(xml).getDocumentElement();
        // A single property is served as a bare document whose root is the property element
        // itself, in the data namespace.
        assertEquals(DATA, itemId.getNamespaceURI());
        assertEquals("ItemId", itemId.getLocalName());
        assertEquals("Edm.Int32", itemId.getAttributeNS(META, "type"));
        assertEquals("10", itemId.getTextContent());
        // getTextContent returns the markup as text, so the stored HTML must be escaped in the
        // XML. As child elements it would read only "Home".
        assertEquals("<html>Home</html>",
                xml(get("/odata.svc/PageContents(PageId=10,PublicationId=1)/Content")).getDocumentElement().getTextContent());

        HttpResponse<String> json = get("/odata.svc/Pages(ItemId=10,PublicationId=1)/Title?$format=json");
        assertOk(json, "application/json");
        // In JSON a single property is an object under d, with one key named after the property.
        assertEquals("Home", new JSONObject(json.body()).getJSONObject("d").getString("Title"));

        // markup and quotes in a value are escaped
        String stringValue = "/odata.svc/CustomMetas(Id=9001)/StringValue";
        // The parser turns entities back into characters, so equality with the stored value shows
        // the value was escaped, not truncated or altered.
        assertEquals("news & \"events\"", xml(get(stringValue)).getDocumentElement().getTextContent());
        assertEquals("news & \"events\"",
                new JSONObject(get(stringValue + "?$format=json").body()).getJSONObject("d").getString("StringValue"));

        // $value returns the raw property text as the whole body, with no XML or JSON wrapper.
        // Only the status is checked, not the content type.
        HttpResponse<String> value = get("/odata.svc/Pages(ItemId=10,PublicationId=1)/Title/$value");
        assertEquals(200, value.statusCode());
        assertEquals("Home", value.body());
    }

    /** §9: $count counts the feed after $filter and DefaultTop. */
    @Test
    public void countCountsTheFeed() throws Exception {
        HttpResponse<String> count = get("/odata.svc/Publications(1)/Pages/$count?$filter=" + encode("Author eq 'ann'"));
        assertOk(count, "application/atom+xml");
        // The count is a plain-text number served with an Atom content type. It is 2 because only
        // pages 10 and 12 have author ann.
        assertEquals("2", count.body().trim());
        // Publication 1 has six pages, but DefaultTop 5 caps the count at 5.
        assertEquals("5", get("/odata.svc/Publications(1)/Pages/$count").body().trim());
        // An empty navigation feed counts as "0", not as an error.
        assertEquals("0", get("/odata.svc/Publications(2)/Components/$count").body().trim());
    }

    /** §10: the $value of a BinaryContents entry is the stored bytes with the variant's type. */
    @Test
    public void binaryValueIsTheStoredBytes() throws Exception {
        HttpResponse<byte[]> response = getBytes("/odata.svc/BinaryContents(BinaryId=50,PublicationId=1,VariantId=ZGVmYXVsdA==)/$value");
        // The body is read as bytes, so any change in encoding would make the array comparison
        // fail.
        assertEquals(200, response.statusCode());
        // The Content-Type must equal the variant's BINARY_TYPE exactly, with no charset
        // parameter, since this compares whole strings.
        assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(PNG_BYTES, response.body());
    }

    /** §11: $format=json (exactly) gives JSON; otherwise the Accept header decides, and anything else is Atom. */
    @Test
    public void formatFollowsFormatParameterThenAccept() throws Exception {
        String publication = "/odata.svc/Publications(1)";
        // Without $format, an Accept of application/json chooses JSON.
        assertOk(get(publication, "Accept", "application/json"), "application/json");
        // A $format other than json overrides Accept and falls back to Atom.
        assertOk(get(publication + "?$format=xml", "Accept", "application/json"), "application/atom+xml");
        // The match is case sensitive: "JSON" is not json, so the answer is Atom.
        assertOk(get(publication + "?$format=JSON"), "application/atom+xml");
        assertOk(get(publication, "Accept", "*/*"), "application/atom+xml");
        // An Accept of application/xml also gives Atom, and the check below shows the body is
        // still an Atom entry.
        assertOk(get(publication, "Accept", "application/xml"), "application/atom+xml");
        assertOk(get(publication, "Accept", "application/atom+xml"), "application/atom+xml");
        assertEquals("entry", xml(get(publication, "Accept", "application/xml")).getDocumentElement().getLocalName());
    }

    /**
     * The body is the failure message, so an unexpected status shows the server's error text.
     * startsWith lets a charset or other parameter follow the media type.
     */
    private static void assertOk(HttpResponse<String> response, String contentType) {
        assertEquals(response.body(), 200, response.statusCode());
        assertTrue(response.headers().firstValue("Content-Type").orElse(""),
                response.headers().firstValue("Content-Type").orElse("").startsWith(contentType));
    }

    /**
     * Service errors arrive with status 200 and an Atom content type. The body is m:error, with an
     * empty code and a message tagged xml:lang en-US, which is checked here.
     */
    private static void assertError(HttpResponse<String> response, String message) throws Exception {
        assertOk(response, "application/atom+xml");
        Element error = xml(response).getDocumentElement();
        assertEquals(META, error.getNamespaceURI());
        assertEquals("error", error.getLocalName());
        assertEquals("", text(error, META, "code", 0));
        Element text = (Element) error.getElementsByTagNameNS(META, "message").item(0);
        assertEquals("en-US", text.getAttributeNS(XML, "lang"));
        assertEquals(message, text.getTextContent());
    }

    /**
     * The JSON error form is error.code plus error.message, where message holds lang and value.
     */
    private static void assertJsonError(HttpResponse<String> response, String message) throws Exception {
        assertOk(response, "application/json");
        JSONObject error = new JSONObject(response.body()).getJSONObject("error");
        assertEquals("", error.getString("code"));
        assertEquals("en-US", error.getJSONObject("message").getString("lang"));
        assertEquals(message, error.getJSONObject("message").getString("value"));
    }

    /**
     * Namespace awareness is needed: without it the DOM does not set local names, and the NS
     * lookups used throughout would find nothing. A new factory is made for each call.
     */
    private static Document xml(HttpResponse<String> response) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(response.body())));
    }

    private static String text(Element parent, String namespace, String name, int index) {
        // This searches all descendants in document order. If there are fewer matches than index,
        // item returns null and the call throws, which fails the test.
        return parent.getElementsByTagNameNS(namespace, name).item(index).getTextContent();
    }

    private static Element entry(Element parent, int index) {
        // Descendants include entries nested under m:inline, so index 0 is the first entry in
        // document order at any depth.
        return (Element) parent.getElementsByTagNameNS(ATOM, "entry").item(index);
    }

    /** The entry's first link with the given title that is not its edit link. */
    private static Element link(Element entry, String title) {
        // Links of inline entries are descendants too, so the first match in document order wins.
        // A missing link throws AssertionError, which fails the test with its title.
        NodeList links = entry.getElementsByTagNameNS(ATOM, "link");
        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element) links.item(i);
            if (link.getAttribute("title").equals(title) && !link.getAttribute("rel").equals("edit")) {
                return link;
            }
        }
        throw new AssertionError("no link " + title);
    }

    private static JSONArray results(String path) throws Exception {
        HttpResponse<String> response = get(path);
        assertOk(response, "application/json");
        // Reads the d.results array of a JSON feed, after checking status 200 and the JSON content
        // type.
        return new JSONObject(response.body()).getJSONObject("d").getJSONArray("results");
    }

    /** The entry ids of a feed, relative to the service root, from JSON ($format=json is added when missing). */
    private static List<String> ids(String path) throws Exception {
        // Adds the format option with "?" or "&" as the path needs. For example,
        // ".../ComponentPresentations" becomes ".../ComponentPresentations?$format=json". Each
        // __metadata.uri then loses its base + "/odata.svc/" prefix, which leaves
        // "Pages(ItemId=10,PublicationId=1)".
        JSONArray results = results(path.contains("$format=json") ? path : path + (path.contains("?") ? "&" : "?") + "$format=json");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < results.length(); i++) {
            ids.add(results.getJSONObject(i).getJSONObject("__metadata").getString("uri").substring((base + "/odata.svc/").length()));
        }
        return ids;
    }

    private static String encode(String value) {
        // URLEncoder does form encoding and writes a space as "+". Replacing it with %20 keeps the
        // service from reading a literal plus, so "Author eq 'ann'" becomes
        // "Author%20eq%20%27ann%27". A "+" in the input is already encoded as %2B, so only spaces
        // are affected.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
