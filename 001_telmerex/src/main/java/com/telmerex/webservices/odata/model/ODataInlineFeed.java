/*
 * Holds the result of expanding one link, either a nested feed or a single entry, for output
 * inside that link.
 */
package com.telmerex.webservices.odata.model;

import javax.xml.bind.annotation.XmlElement;

public class ODataInlineFeed {
    private ODataFeed feed;
    private ODataEntry entry;

    @XmlElement(name = "feed")
    public ODataFeed getFeed() {
        return feed;
    }

    public void setFeed(ODataFeed feed) {
        //Do not render out namespace because this is inline
        feed.setNamespace(null);
        this.feed = feed;
    }

    @XmlElement(name = "entry")
    public ODataEntry getEntry() {
        return entry;
    }

    public void setEntry(ODataEntry entry) {
        this.entry = entry;
    }
}
