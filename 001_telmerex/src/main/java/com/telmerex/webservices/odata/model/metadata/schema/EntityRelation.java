package com.telmerex.webservices.odata.model.metadata.schema;

/**
 * A relation between two entity types, by their singular entity names (e.g. "Publication" to
 * "Page"). Bundles list these; the metadata factory turns them into associations.
 */
public class EntityRelation {

    private final String from;

    private final String to;

    public EntityRelation(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return from + " -> " + to;
    }
}
