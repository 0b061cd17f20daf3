/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage.session.model;

/**
 * What a preview session recorded for one stored object.
 */
public class PreviewSessionItem {

    private final String previewSessionState;
    private final boolean existsInStorage;

    public PreviewSessionItem(String previewSessionState, boolean existsInStorage) {
        this.previewSessionState = previewSessionState;
        this.existsInStorage = existsInStorage;
    }

    /**
     * @return the name of a SessionItemState constant
     */
    public String getPreviewSessionState() {
        return previewSessionState;
    }

    @Override
    public String toString() {
        return previewSessionState + (existsInStorage ? " (stored)" : " (not stored)");
    }
}
