/*
 * Parses the request line of one batch part, such as "POST Orders HTTP/1.1", into an HTTP method
 * and a URI. When the URI contains "/$links/", it also splits out a source and a target
 * identifier. All parsing happens in the constructor, which throws ODataParsingException for a
 * line without exactly three space-separated tokens, an unknown method or an invalid URI.
 */
package com.telmerex.webservices.odata.batching.parser;

import com.telmerex.util.StringUtils;
import com.telmerex.webservices.odata.exceptions.ODataParsingException;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class BatchHTTPLine {

  private static final Logger LOG = LoggerFactory.getLogger(BatchHTTPLine.class);

  /**
   * Used as a split regex, so the dollar sign is escaped.
   */
  private static final String LINE_SPLIT_LINKS = "/\\$links/";

  private static final String LINE_SPLIT_SPACE = " ";

  /**
   * Method, URI and a third token that is checked for presence but never read.
   */
  private static final int LINE_SPLIT_LENGTH = 3;

  /**
   * Used as a split regex on the part before "$links". For example, "/api.svc/Orders(1)" splits
   * into "/api" and "Orders(1)".
   */
  private static final String LINE_SPLIT_EXTENSION = ".svc/";


  private ODataConstants.HttpMethod method;
  private URI uri;
  private String fromIdentifier;
  private String toIdentifier;

  /**
   * Set when a $links URI does not split into exactly two pieces around the service extension. The
   * source identifier then stays null, so isLink is false.
   */
  private boolean unresolvedUri;

  /**
   * Empty constructor.
   */
  protected BatchHTTPLine() {}

  public BatchHTTPLine(String line) throws ODataParsingException {

    Assert.hasText(line);
    // Splits on a single space, so a double space yields an empty token. For example, "GET  Orders
    // HTTP/1.1" gives four parts and is rejected.
    final String[] lineParts = line.split(LINE_SPLIT_SPACE);

    if (lineParts.length != LINE_SPLIT_LENGTH) {
      throw new ODataParsingException(String.format(
          "Input line does not contain mandatory parts: %n%s", line));
    }

    method = lookupMethod(lineParts[0], line);
    uri = parseURI(lineParts[1], line);

    // Trace: "/api.svc/Orders(1)/$links/Customer" splits into "/api.svc/Orders(1)" and "Customer",
    // giving fromIdentifier "Orders(1)" and toIdentifier "Customer". Only the first two pieces are
    // used.
    String[] linkedParts = uri.toString().split(LINE_SPLIT_LINKS);
    if (linkedParts.length > 1) {
      String[] fromURLParts = linkedParts[0].split(LINE_SPLIT_EXTENSION);
      if (fromURLParts.length != 2) {
        LOG.debug("Found URI with link, resolving this link is not yet supported: {}",
                  uri);
        unresolvedUri = true;
      } else {
        fromIdentifier = fromURLParts[1];
      }
      // The target is recorded even when the source could not be resolved.
      toIdentifier = linkedParts[1];
    }
  }

  private URI parseURI(String input, final String line) throws ODataParsingException {
    URI result = null;
    try {
      result = new URI(input);
    } catch (URISyntaxException e) {
      throw new ODataParsingException(String.format("Invalid URL in line %n%s",
                                                    line));
    }
    return result;
  }

  private ODataConstants.HttpMethod lookupMethod(String input, final String line)
      throws ODataParsingException {
    final ODataConstants.HttpMethod method = ODataConstants.HttpMethod.lookup(input.trim());
    if (method == null) {
      throw new ODataParsingException(String.format("Invalid/unknown HTTP method at line start : %n%s",
                                                    line));
    }
    return method;
  }

  public ODataConstants.HttpMethod getMethod() {
    return method;
  }

  public void setMethod(ODataConstants.HttpMethod method) {
    this.method = method;
  }

  public URI getUri() {
    return uri;
  }

  public void setUri(URI uri) {
    this.uri = uri;
  }

  public String getFromIdentifier() {
    return fromIdentifier;
  }

  public void setFromIdentifier(String fromIdentifier) {
    this.fromIdentifier = fromIdentifier;
  }

  public String getToIdentifier() {
    return toIdentifier;
  }

  public void setToIdentifier(String toIdentifier) {
    this.toIdentifier = toIdentifier;
  }

  public boolean isUnresolvedUri() {
    return unresolvedUri;
  }

  public boolean isLink() {
    // True only when both identifiers were resolved, so unresolved $links URIs never count as
    // links.
    return StringUtils.isNotEmpty(fromIdentifier) &&
           StringUtils.isNotEmpty(toIdentifier);
  }
}
