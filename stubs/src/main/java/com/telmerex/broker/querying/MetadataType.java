/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.broker.querying;

/**
 * Value type of a custom meta value, as stored in its key type.
 */
public enum MetadataType {
    STRING(1), DATE(2), FLOAT(3);

    private final int type;

    MetadataType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
