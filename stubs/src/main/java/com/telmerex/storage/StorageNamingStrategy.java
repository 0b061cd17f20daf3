/* Stand-in for the maker's storage library: only the members this project calls. */
package com.telmerex.storage;

import java.util.Locale;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

/**
 * Table and column names in upper case with underscores: attribute publicationId is column
 * PUBLICATION_ID.
 */
class StorageNamingStrategy extends PhysicalNamingStrategyStandardImpl {

    private static final long serialVersionUID = 1L;

    @Override
    public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment context) {
        return underscored(name);
    }

    @Override
    public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment context) {
        return underscored(name);
    }

    private static Identifier underscored(Identifier name) {
        if (name == null) {
            return null;
        }
        String text = name.getText().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
        return Identifier.toIdentifier(text, name.isQuoted());
    }
}
