package com.telmerex.webservices.odata;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to rewrite requests, containing the &lt;protocol&gt;&lt;host&gt;[context]/&lt;identifier&gt;/odata.svc pattern, to a 
 * standard Telmerex Data Service request, containing the &lt;protocol&gt;&lt;host&gt;/&lt;context&gt;/odata.svc/Publications(&lt;publcationId&gt;) pattern.
 * The original request is received by the {@link ODataPublicationMappingFilter} and then passed to this class to be rewritten.
 * The {@link ODataWebservice} will then handle the request as if it was initially requested by the standard URL, containing the publication id.
 */
public class ODataUrlRewriter
{
    /**
     * Matches a run of word characters with an optional parenthesised key. The key is matched
     * non-greedily, so it ends at the first ")".
     */
    private static final Pattern ODATA_ELEMENT_PATTERN = Pattern.compile("(\\w+)(?:\\((.*?)\\))?", Pattern.CASE_INSENSITIVE);

    private ODataUrlRewriter()
    {
        //Static utility class
    }

	/**
	 * Rewrite the requested resource URL to a REST Data Service request.
	 * The requestUrl is matched and rewritten into a request that will represent a Telmerex Data Service request.
	 * @param publicationId the Telmerex publication id
	 * @param contextName name of the web application, added to the URL when applicable
	 * @param resourceUrl the given request URL after the publication identifier, containing the resource path and an optional query string
	 * @return absolute URL containing a resource, starting from the context root path.
	 */
    public static String rewriteUrl(int publicationId, String contextName, String resourceUrl)
    {
        // The result always starts with the prefix and "/odata.svc", for example "/svc/odata.svc".
        StringBuilder sb = new StringBuilder(contextName).append("/odata.svc");
    	// A null, empty or one-character resource URL, such as "/", yields just the service root.
    	if(resourceUrl != null && resourceUrl.length()>1) {
    		// Check if the request does not only request the metadata document
    		if("/$metadata".equals(resourceUrl)) {
    			// Add the $metadata reference to the URL
        		sb.append(resourceUrl);
    		}
    		else
            {
                String redirectUrl = rewriteUrl(publicationId, resourceUrl);
                
                // The Publications segment is added only when neither text occurs. With
                // publication 5, "/Pages" becomes "/Publications(5)/Pages", while "/Pages(3)"
                // becomes "/Pages(3,PublicationId=5)" and gets no prefix.
                if(!redirectUrl.contains("PublicationId") && !redirectUrl.contains("Publications"))
                {
                	//Append (parenthesis) behind the 'Publications'-property, because there is no other identifier that specifies this object
                    sb.append("/Publications(")
                        .append(publicationId)
                        .append(')');
                }
                sb.append(redirectUrl);
            }
    	}
    	return sb.toString();
    }
    
    /**
     * Rewrite each resource in the resourceUrl to add the publication identifer if possible.
     * Follows the pattern specified in {@link #ODATA_ELEMENT_PATTERN}.
     * 
     * @param publicationId the identifier of the Telmerex publication
     * @param resourceUrl the resource url to match
     * @return the extended resource url, containing the given publication
     */
    private static String rewriteUrl(int publicationId, String resourceUrl)
    {
        StringBuilder redirectUrl = new StringBuilder();
        // Text between matches, such as "/" or "$", is copied unchanged by tracking where the
        // previous match ended.
        int lastMatchEnd = 0;
		Matcher matcher = ODATA_ELEMENT_PATTERN.matcher(resourceUrl);
		// Every run of word characters counts as an element, not only entity set names.
		while (matcher.find()) 
		{
		    if (lastMatchEnd < matcher.start()) 
		    {
		    	redirectUrl.append(resourceUrl.substring(lastMatchEnd, matcher.start()));
            }
		    String type = matcher.group(1);
		    String identifier = matcher.group(2);

			// Any key given for Publications is dropped in favour of the mapped id, so
			// "Publications(9)" becomes "Publications(5)". The name keeps its original case.
			if("Publications".equalsIgnoreCase(type))
			{
				redirectUrl.append(type).append('(').append(publicationId).append(')');
			}
			else if("CustomMetas".equalsIgnoreCase(type))
			{
			    // Do not append the publication identifier to the custom meta identifier
				if(identifier != null) 
				{
				    redirectUrl.append(type).append('(').append(identifier).append(')');
				}
				else
				{
				    redirectUrl.append(type);
				}
			}
			else
			{
				redirectUrl.append(type);
				// A key without a publication id gets one appended, so "Pages(3)" becomes
				// "Pages(3,PublicationId=5)". Elements without a key are left as they are.
				if(identifier != null) 
				{
					redirectUrl.append('(');
			        // The contains check is case-sensitive. Only an id made of digits is replaced,
			        // so "PublicationId=9,ItemId=3" becomes "PublicationId=5,ItemId=3".
			        if(identifier.contains("PublicationId")) 
					{
				        // An existing publication identifier is replaced by the one from the mapping
                        redirectUrl.append(identifier.replaceAll("(PublicationId\\s*=\\s*\\d+)", "PublicationId="+publicationId));
			        }
			        else 
					{
						// Append the publication identifier to the identifier parameter
						redirectUrl.append(identifier).append(",PublicationId=").append(publicationId);
					}
					redirectUrl.append(')');
				}
			}
		    lastMatchEnd = matcher.end();
        }
       	// Text after the last element is kept.
       	redirectUrl.append(resourceUrl.substring(lastMatchEnd));
		return redirectUrl.toString();
    }
}
