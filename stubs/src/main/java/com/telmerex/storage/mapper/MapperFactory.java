/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.mapper;

import com.telmerex.data.CharacterData;
import com.telmerex.storage.PageContent;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.util.Locale;

/**
 * Conversions between storage representations.
 */
public final class MapperFactory {

    private MapperFactory() {
    }

    /**
     * @return the page content the character data holds, or null for null
     */
    public static PageContent mapPageContentReference(CharacterData data) {
        if (data == null) {
            return null;
        }
        PageContent pageContent = new PageContent();
        pageContent.setPublicationId(data.getPublicationId());
        pageContent.setPageId(data.getId());
        pageContent.setContent(data.getContent());
        pageContent.setCharSet(data.getCharSet());
        return pageContent;
    }

    /**
     * @return the character data of the page content, or null for null
     */
    public static CharacterData mapPageContentReference(PageContent pageContent) {
        if (pageContent == null) {
            return null;
        }
        return new CharacterData(pageContent.getPublicationId(), pageContent.getPageId(), pageContent.getContent(),
                pageContent.getCharSet());
    }

    /**
     * @return XML for output formats containing "xml" (any case), TEXT otherwise (also for null)
     */
    public static ComponentPresentationTypeEnum getComponentPresentationType(String outputFormat) {
        if (outputFormat != null && outputFormat.toLowerCase(Locale.ROOT).contains("xml")) {
            return ComponentPresentationTypeEnum.XML;
        }
        return ComponentPresentationTypeEnum.TEXT;
    }
}
