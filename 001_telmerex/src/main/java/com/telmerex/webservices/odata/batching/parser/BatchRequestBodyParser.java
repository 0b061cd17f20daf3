/*
 * Reads a multipart batch body line by line and builds a Batch holding ChangeSets, which hold
 * BatchRequestEntry objects. parse watches boundary and Content-Type lines: a Content-Type naming
 * a changeset boundary opens a change set, and an application/http part inside one hands the same
 * reader to parseBatchRequestBody. That method consumes the part's request line, headers and body
 * up to the next boundary carrying the change set or batch id. An entry whose URI holds a "/$n"
 * reference, or whose request line is a $links URI, gets an ODataBatchRelationElement and is also
 * added to the change set's relation list. application/http parts read while no change set is open
 * are not parsed.
 */
package com.telmerex.webservices.odata.batching.parser;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.QueryException;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;
import com.telmerex.webservices.odata.input.ODataInputParser;
import com.telmerex.webservices.odata.input.handler.ODataEntityRelationElement;
import com.telmerex.webservices.odata.input.handler.ODataEntryRelationModificationType;
import com.telmerex.webservices.odata.input.handler.ODataMediaType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main batch request body parser.
 * 
 * 
 */
public class BatchRequestBodyParser {

  /**
   * Logger
   */
  private static final Logger LOG = LoggerFactory.getLogger(BatchRequestBodyParser.class);

  /**
   * Matcher for relation references like /$1
   */
  private static final Pattern RELATION_PATTERN = Pattern.compile("(/\\$[0-9]+){1}");

  /**
   * Batch request body parser is used to parse the OData batch content-type request. This parser creates the Batch
   * object from the batch request entry blocks.
   * 
   * @param inputStream
   *          the batch request body
   * @return Batch object, or null if no batch boundary was found
   * @throws IOException
   *           on IO error
   * @throws WebApplicationException
   * @throws ODataParsingException
   * @throws ParseException
   * @throws QueryException
   */
  public Batch parse(InputStream inputStream) throws IOException, WebApplicationException,
      ODataParsingException, ParseException, QueryException {
    // Stays null when no "--batch" boundary line is read. The first non-closing batch boundary
    // creates it, and later ones (before each further change set) keep it.
    Batch batch = null;
    // The body is decoded as UTF-8. Closing the reader at the end also closes the given stream.
    try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
      String currentLine = "";
      ChangeSet currentChangeSet = null;

      while ((currentLine = br.readLine()) != null) {
        // For example, "--batch_abc" yields the batch id "abc". A closing boundary ends in "--"
        // and never creates a batch.
        if (currentLine.startsWith("--batch") && !currentLine.endsWith("--") && batch == null) {
          batch = new Batch(StringUtils.safeSubstring(currentLine,
                                                      currentLine.indexOf("batch_")
                                                              + "batch_".length()).trim());
        }
        // Each batch boundary starts a new part, which belongs to no change set until a changeset
        // header opens one.
        if (currentLine.startsWith("--batch")) {
          currentChangeSet = null;
        }
        // The header name is matched case-insensitively, and only once a batch exists.
        if (currentLine.toLowerCase().startsWith("content-type:") && batch != null) {
          String contentType = StringUtils.safeSubstring(currentLine,
                                                         "content-type:".length()).trim();
          LOG.debug(currentLine);
          // This test is case-sensitive on the raw line, unlike the header name. For example,
          // "Content-Type: multipart/mixed; boundary=changeset_x" opens change set "x".
          if (currentLine.contains("boundary=changeset")) {
            currentChangeSet = new ChangeSet(StringUtils.safeSubstring(currentLine,
                                                                       currentLine.indexOf("changeset_")
                                                                               + "changeset_".length()).trim());
            batch.addChangeSet(currentChangeSet);
          }
          if (contentType.toLowerCase().startsWith("application/http")
              && currentChangeSet != null) {
            // The nested parser consumes lines through the boundary that ends this part, so the
            // outer loop never sees that boundary line.
            BatchRequestEntry bre = parseBatchRequestBody(br, currentChangeSet.getChangeSetId(),
                                                          batch.getBatchId());
            // Trace: a URI "/api.svc/$1/Items" becomes "/api.svc/Items" and returns "/$1".
            // Dropping the two leading characters then leaves the content id "1".
            String cId = checkDollarRelation(bre);
            if (cId != null) {
              cId = StringUtils.safeSubstring(cId, 2);
              ODataBatchRelationElement obre = new ODataBatchRelationElement();
              // This replaces any $links relation set while the request line was parsed.
              obre.setRelationType(ODataBatchRelationElement.RELATION_$1);
              obre.setContentId(cId);
              bre.setRelation(obre);
            }
            // Entries with either kind of relation go into both lists. Every entry goes into the
            // main list.
            if (bre.getRelation() != null) {
              currentChangeSet.addBatchEntryWithRelation(bre);
            }
            currentChangeSet.addBatchRequestEntry(bre);
          }
        }
      }
    }

    return batch;
  }

  /**
   * Only the first "/$n" match is removed from the entry URI, and its matched text is returned, or
   * null when there is none.
   */
  private String checkDollarRelation(BatchRequestEntry entry) {
    Pattern p = RELATION_PATTERN;
    Matcher m = p.matcher(entry.getUri());
    if (m.find()) {
      entry.setUri(m.replaceFirst(""));
      return m.group();
    }
    return null;
  }

  /**
   * Blank lines are skipped. The first line that starts with a known method and a space is taken
   * as the request line. Every other line is treated as a header until a Content-Length header is
   * seen, and later lines are joined as body text with no separator. A part without Content-Length
   * therefore has an empty body. If the stream ends before a closing boundary, the part is
   * rejected.
   */
  private BatchRequestEntry
      parseBatchRequestBody(BufferedReader br, String changeSetId, String batchId)
                                                                                 throws IOException,
                                                                                 ODataParsingException,
                                                                                 ParseException,
                                                                                 QueryException {
    final BatchRequestEntry bre = new BatchRequestEntry();
    final StringBuilder sb = new StringBuilder();

    boolean areHeadersFinished = false;
    String line;

    while ((line = br.readLine()) != null) {
      if ("".equals(line)) {
        continue;
      }
      // A line containing the id matches both the next opening boundary and the closing one, so
      // either ends the part.
      if ((line.startsWith("--changeset")
           && line.contains(changeSetId))
          || (line.startsWith("--batch") && line.contains(batchId))) {
        return processEntryFromRequestBody(sb, bre);
      } else if (bre.getHttpMethod() == null && isHttpMethodLine(line)) {
        processHttpMethod(bre, line);
      } else if (areHeadersFinished) {
        sb.append(line);
      } else {
        areHeadersFinished = !checkChangeSetHeaders(bre, line);
      }

      if (bre.getEntity() != null) {
        return bre;
      }
    }
    throw new ODataParsingException("Entry cannot be parsed");
  }

  private boolean isHttpMethodLine(String line) {
    // get HttpMethod, stop at first blank

    final int i = line.indexOf(' ');
    // For example, "GET Orders HTTP/1.1" gives "GET", which is a known method. "Content-Length:
    // 10" gives "Content-Length:", which is not.
    if (i >= 0) {
      final String m = line.substring(0, i);
      final ODataConstants.HttpMethod method = ODataConstants.HttpMethod.lookup(m);
      return method != null;
    }
    return false;
  }

  private void processHttpMethod(final BatchRequestEntry bre, final String line)
      throws ODataParsingException, QueryException {
    // The relation must exist before the headers are read, so a Content-ID header that follows can
    // be stored on it.
    final BatchHTTPLine httpLine = new BatchHTTPLine(line);

    bre.setHttpMethod(httpLine.getMethod());
    bre.setUri(httpLine.getUri().toString());
    if (httpLine.isUnresolvedUri()) {
      bre.setUnresolvedUri(true);
    }
    if (httpLine.isLink()) {
      // The modification type is the enum constant named like the HTTP method. valueOf throws
      // IllegalArgumentException if no such constant exists.
      final ODataBatchRelationElement odataRelationElement = new ODataBatchRelationElement(ODataEntryRelationModificationType.valueOf(httpLine.getMethod()
                                                                                                                                             .name()),
                                                                                           ODataBatchRelationElement.RELATION_$LINKS);
      bre.setRelation(odataRelationElement);
      ODataEntityRelationElement fromEntity = new ODataEntityRelationElement(ODataInputParser.parse(httpLine.getFromIdentifier()));


      odataRelationElement.setFrom(fromEntity);

      // For DELETE the target comes from the URI. For other methods it is resolved from the body
      // in processEntryFromRequestBody.
      if (bre.getHttpMethod() == ODataConstants.HttpMethod.DELETE) {
        ODataEntityRelationElement toEntity = new ODataEntityRelationElement(ODataInputParser.parse(httpLine.getToIdentifier()));
        odataRelationElement.setTo(toEntity);
      }
    }
  }

  private BatchRequestEntry processEntryFromRequestBody(final StringBuilder sb,
                                                        final BatchRequestEntry bre)
                                                                                    throws IOException,
                                                                                    ODataParsingException,
                                                                                    QueryException {
    // The entity is set even when the body is empty, leaving an empty string.
    bre.setEntity(sb.toString());
    LOG.trace("Created new batch request entity from: {}", sb);

    ODataBatchRelationElement odre = bre.getRelation();
    // For a non-DELETE $links relation, the target is resolved from the body. The part's
    // content-type header then sets the media type on both the source and the target.
    if (odre != null && odre.getRelationType() == ODataBatchRelationElement.RELATION_$LINKS
        && odre.getMethod() != ODataEntryRelationModificationType.DELETE) {
      odre.setTo(ParsingUtility.resolveLinkRelationToEntity(bre.getEntity()));
      if (odre.getTo().getIdInputElementType() != null) {
        odre.getTo().setData(bre.getEntity());
      }
      final ODataMediaType odmt = ODataMediaType.getMediaTypeWithDefault(bre.getHeaders()
                                                                            .get("content-type"));
      odre.getTo().setMediaType(odmt);
      odre.getFrom().setMediaType(odmt);

    }
    return validateBatchRequestEntry(bre);
  }

  /**
   * Lower-cases the key and trims the value, so "Content-ID: 5" stores "content-id" = "5". It
   * returns false only for content-length, which ends the header section. Lines without a colon,
   * or starting with one, are ignored and return true.
   */
  private boolean checkChangeSetHeaders(final BatchRequestEntry bre, final String line) throws ParseException {
    Integer index = line.indexOf(':');
    if (index > 0) {
      final String key = StringUtils.safeSubstring(line, 0, index).toLowerCase();
      final String value = StringUtils.safeSubstring(line, index + 1).trim();
      bre.getHeaders().put(key, value);

      ODataBatchRelationElement odre = bre.getRelation();
      if (odre != null && odre.getRelationType() == ODataBatchRelationElement.RELATION_$LINKS) {
        if ("content-id".equals(key)) {
          // For $links relations, the part's own Content-ID becomes the relation's content id.
          odre.setContentId(value);
        }
      }
      if ("content-length".equals(key)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks for errors in parsed batch request entry.
   * 
   * @param partSection
   *          component to validate
   * @return returns valid component
   * @throws ODataParsingException
   *           Thrown when HTTP Method is undefined or when the URI is undefined.
   */
  private BatchRequestEntry validateBatchRequestEntry(BatchRequestEntry partSection)
      throws ODataParsingException {
    // The request line must have supplied both a method and a non-empty URI.
    if (partSection.getHttpMethod() == null) {
      throw new ODataParsingException("HTTP Method is undefined.");
    }
    if (partSection.getUri() == null || partSection.getUri().equals("")) {
      throw new ODataParsingException("Entry URI is undefined.");
    }
    return partSection;
  }
}
