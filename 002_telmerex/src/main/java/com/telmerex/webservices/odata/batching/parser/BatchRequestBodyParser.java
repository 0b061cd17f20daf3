/*
 * Reads a multipart/mixed OData batch body line by line and rebuilds it as Batch, ChangeSet and
 * BatchRequestEntry objects. parse drives the loop: a "--batch" line opens a batch, and a
 * Content-Type line with a changeset boundary opens a changeset. Each application/http part then
 * hands the shared reader to parseBatchrequestBody, which consumes the part's request line,
 * headers and body up to the next line starting with "--". processHttpMethod and
 * checkChangeSetHeaders fill the entry as lines arrive, and /$links/ URIs and /$n references
 * become ODataBatchRelationElement objects. Because the reader is shared, lines an entry consumes,
 * including its closing delimiter, are never seen by parse.
 */
package com.telmerex.webservices.odata.batching.parser;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.ODataInputElement;
import com.telmerex.webservices.odata.input.ODataInputParser;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;
import com.telmerex.webservices.odata.input.handler.ODataEntryRelationModificationType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extracts all batch entries from batch request
 *
 */

public class BatchRequestBodyParser {
    private Logger log = LoggerFactory.getLogger(BatchRequestBodyParser.class);
    /**
     * Finds the first "/$" followed by digits in an entry URI, a reference to another entry by
     * content id; e.g. in "Customers/$2/Orders" it matches "/$2".
     */
    private String RELATION_PATTERN = "(/\\$[0-9]+){1}";

    /**
     * @param inputStream the body of the batch request
     * @return the last batch found in the request body
     * @throws IOException, WebApplicationException, ODataParsingException,
     *                      ParseException, QueryException
     */

    public Batch parse(InputStream inputStream) throws IOException,
            WebApplicationException, ODataParsingException, ParseException,
            QueryException {
        List<Batch> batches = new ArrayList<Batch>();
        // Decodes the body as UTF-8.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String currentLine = "";
        // Only the most recently opened batch is returned; each new opening boundary replaces it.
        Batch batch = null;
        ChangeSet currentChangeSet = null;
        while ((currentLine = br.readLine()) != null) {

            // Opening and closing boundaries both start with "--batch", and the closing one ends
            // with "--" and is skipped; e.g. "--batch_abc" gives batch id "abc".
            if (currentLine.startsWith(ODataConstants.BATCH_BLOCK_BEGIN) && !currentLine.endsWith("--")) {
                //An opening batch boundary starts a new batch
                batch = new Batch(StringUtils.safeSubstring(currentLine, currentLine.indexOf(ODataConstants.BATCH_) + ODataConstants.BATCH_.length()).trim());
                batches.add(batch);
            }
            // The header name is matched case-insensitively, but the value keeps its case, and the
            // boundary check below looks at the line as sent.
            if (currentLine.toLowerCase().startsWith(ODataConstants.CONTENT_TYPE) && batch != null) {
                String contentType = StringUtils.safeSubstring(currentLine, ODataConstants.CONTENT_TYPE.length()).trim();
                log.debug(currentLine);
                if (currentLine.contains(ODataConstants.CHANGESET_BOUNDRY)) {
                    // The changeset id is the text after "changeset_"; this changeset stays
                    // current and receives every later entry until another changeset boundary line
                    // appears.
                    currentChangeSet = new ChangeSet(StringUtils.safeSubstring(currentLine, currentLine.indexOf("changeset_") + ODataConstants.CHANGESET_.length()).trim());
                    batch.addChangeSet(currentChangeSet);
                }
                // An application/http part seen before any changeset header is not parsed; its
                // lines fall through this loop without creating an entry.
                if (contentType.toLowerCase().startsWith(ODataConstants.APPLICATION_HTTP) && currentChangeSet != null) {
                    BatchRequestEntry bre = parseBatchrequestBody(br);
                    // Removes a "/$n" reference from the URI; e.g. "Customers/$1/Orders" becomes
                    // "Customers/Orders" and "/$1" is returned, which substring(2) turns into
                    // content id "1".
                    String cId = checkDollarRelation(bre);
                    if (cId != null) {
                        cId = StringUtils.safeSubstring(cId, 2);
                        ODataBatchRelationElement obre = new ODataBatchRelationElement();
                        // A $n reference replaces any $links relation already set on the entry by
                        // processHttpMethod.
                        obre.setRelationType(ODataBatchRelationElement.RELATION_$1);
                        obre.setContentId(cId);
                        bre.setRelation(obre);
                    }
                    // Entries with a relation are recorded twice: in the changeset's relation list
                    // and, like every entry, in its normal entry list.
                    if (bre.getRelation() != null) {
                        currentChangeSet.addBatchEntryWithRelation(bre);
                    }
                    currentChangeSet.addBatchRequestEntry(bre);
                }
            }
        }

        br.close();
        return batch;
    }

    /**
     * Compiles the pattern on each call; on a match the URI is rewritten in place before the
     * matched text is returned, otherwise the entry is unchanged and null is returned.
     */
    private String checkDollarRelation(BatchRequestEntry entry) {
        Pattern p = Pattern.compile(RELATION_PATTERN);
        Matcher m = p.matcher(entry.getUri());
        if (m.find()) {
            entry.setUri(m.replaceFirst(""));
            return m.group();
        }
        return null;
    }

    /**
     * Reads one part until a line starting with "--". Blank lines are skipped, so headers end at
     * Content-Length, not at the blank line, and later lines are appended to the body without line
     * breaks. Lines before the request line, such as the part's own MIME headers, match no method
     * and are dropped. If the stream ends first, an ODataParsingException is thrown.
     */
    private BatchRequestEntry parseBatchrequestBody(BufferedReader br) throws IOException, ODataParsingException, ParseException, QueryException {
        BatchRequestEntry bre = new BatchRequestEntry();
        StringBuffer sb = new StringBuffer();
        boolean areHeadersFinished = false;
        String line = "";
        while ((line = br.readLine()) != null) {
            if ("".equals(line)) {
                continue;
            }
            if (line.startsWith(ODataConstants.SECTION_DELIMITER)) {
                return processEntryFromRequestBody(sb, bre);
            }
            if (bre.getHttpMethod() == null) {
                processHttpMethod(bre, line);
            } else {
                if (areHeadersFinished) {
                    sb.append(line);
                } else {
                    // checkChangeSetHeaders returns false only on Content-Length, so without that
                    // header every remaining line is read as a header and the body stays empty.
                    areHeadersFinished = !checkChangeSetHeaders(bre, line);
                }
            }
            if (bre.getEntity() != null) {
                return bre;
            }

        }
        throw new ODataParsingException("Entry cannot be parsed");

    }

    /**
     * Stores the collected body. For a $links relation that is not a DELETE, it takes the target
     * from the XML body and gives both ends the media type from the entry's Content-Type header,
     * then validates the entry before returning it.
     */
    private BatchRequestEntry processEntryFromRequestBody(StringBuffer sb, BatchRequestEntry bre) throws IOException, ODataParsingException, QueryException {
        bre.setEntity(sb.toString());
        ODataBatchRelationElement odre = bre.getRelation();
        if (odre != null && ODataBatchRelationElement.RELATION_$LINKS == odre.getRelationType() && odre.getMethod() != ODataEntryRelationModificationType.DELETE) {
            //Resolves $links uri in the request body
            odre.setTo(ParsingUtility.resolveLinkRelationToEntity(bre.getEntity()));
            // Only a target parsed from a URI keeps the body as data; a "$" content-id target
            // already holds the reference text as data.
            if (odre.getTo().getIdInputElementType() != null) {
                odre.getTo().setData(bre.getEntity());
            }
            // Header keys are stored lowercased by checkChangeSetHeaders, so this lookup matches
            // any casing the client used.
            ODataMediaType odmt = ODataMediaType.getMediaTypeWithDefault(bre.getHeaders().get("content-type"));
            odre.getTo().setMediaType(odmt);
            odre.getFrom().setMediaType(odmt);
        }
        return validateBatchRequestEntry(bre);

    }

    /**
     * Splits at the first colon only when it is past position 0; the key is lowercased, the value
     * trimmed, and a repeated header overwrites the earlier one. Returns false to mark the end of
     * the headers.
     */
    private boolean checkChangeSetHeaders(BatchRequestEntry bre, String line) throws ParseException {
        Integer index = line.indexOf(':');
        if (index.intValue() > 0) {
            String key = StringUtils.safeSubstring(line, 0, index.intValue()).toLowerCase();
            String value = StringUtils.safeSubstring(line, index.intValue() + 1).trim();
            bre.getHeaders().put(key, value);
            ODataBatchRelationElement odre = bre.getRelation();
            //Associate the current content-id to the entry at which the relation is defined
            if (odre != null && ODataBatchRelationElement.RELATION_$LINKS == odre.getRelationType() && ODataConstants.CONTENT_ID.equals(key)) {
                odre.setContentId(value);
            }
            if (ODataConstants.CONTENT_LENGTH.equals(key)) {
                //e.g. Content-Length: 747
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the first method name the line starts with, drops the name and the following space,
     * and cuts at the last space. So "DELETE Customers(1)/$links/Orders(2) HTTP/1.1" yields URI
     * "Customers(1)/$links/Orders(2)". A line matching no method leaves the entry untouched.
     */
    private void processHttpMethod(BatchRequestEntry bre, String line) throws ParseException, QueryException {
        String LINKS = "/$links/";
        ODataConstants.HttpMethod[] methods = ODataConstants.HttpMethod.values();
        for (ODataConstants.HttpMethod method : methods) {
            if (line.startsWith(method.name())) {
                String uri = StringUtils.safeSubstring(line, method.name().length() + 1);
                int lastIndex = uri.lastIndexOf(" ");
                if (lastIndex != -1) {
                    uri = StringUtils.safeSubstring(uri, 0, lastIndex);
                }
                bre.setHttpMethod(method);
                if (uri.contains(LINKS)) {
                    //TO-Do refactor method to separate this part
                    ODataBatchRelationElement odataRelationElement = new ODataBatchRelationElement();
                    bre.setRelation(odataRelationElement);
                    odataRelationElement.setRelationType(ODataBatchRelationElement.RELATION_$LINKS);
                    odataRelationElement.setMethod(ODataEntryRelationModificationType.valueOf(method.name()));
                    ODataEntityRelationElement fromEntity = new ODataEntityRelationElement();
                    // The source is everything before the first "/$links/", with any prefix up to
                    // the last ".svc/" removed so only the resource path is parsed; in the example
                    // it is "Customers(1)".
                    String fromEntityURI = uri.substring(0, uri.indexOf(LINKS));
                    int svcIndex = fromEntityURI.lastIndexOf(".svc/");
                    ODataInputElement idInputElementType =
                            ODataInputParser.parse(svcIndex == -1 ? fromEntityURI : fromEntityURI.substring(svcIndex + 5));
                    fromEntity.setIdInputElementType(idInputElementType);
                    odataRelationElement.setFrom(fromEntity);
                    // Only a DELETE names its target in the URI, taken after the last "/$links/"
                    // ("Orders(2)" in the example); for other methods the target comes from the
                    // body in processEntryFromRequestBody.
                    if (bre.getHttpMethod() == ODataConstants.HttpMethod.DELETE) {
                        ODataEntityRelationElement toEntity = new ODataEntityRelationElement();
                        ODataInputElement toIdInputElementType =
                                ODataInputParser.parse(uri.substring(uri.lastIndexOf(LINKS) + LINKS.length(), uri.length()));
                        toEntity.setIdInputElementType(toIdInputElementType);
                        odataRelationElement.setTo(toEntity);
                    }
                }
                bre.setUri(uri);
                break;
            }
        }
    }

    /**
     * Throws when the method or the URI is missing, or the URI is empty, so callers only receive
     * entries with both.
     */
    private BatchRequestEntry validateBatchRequestEntry(BatchRequestEntry partSection) throws ODataParsingException {

        if (partSection.getHttpMethod() == null || partSection.getHttpMethod().equals("")) {
            throw new ODataParsingException("HTTP MEthod is undefined.");
        }
        if (partSection.getUri() == null || partSection.getUri().equals("")) {
            throw new ODataParsingException("Entry URI is undefined.");
        }
        return partSection;
    }

}
