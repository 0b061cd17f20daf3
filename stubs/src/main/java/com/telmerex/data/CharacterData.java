/* Stand-in for the maker's data library: only the members this project calls. */
package com.telmerex.data;

/**
 * Character content stored for an item (page content), with its character set.
 */
public class CharacterData {

    private final int publicationId;
    private final int id;
    private final String content;
    private final String charSet;

    public CharacterData(int publicationId, int id, String content, String charSet) {
        this.publicationId = publicationId;
        this.id = id;
        this.content = content;
        this.charSet = charSet;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getCharSet() {
        return charSet;
    }
}
