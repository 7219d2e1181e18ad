/*
 * Hibernate one-to-one type that reports the table name given at construction as its associated
 * entity name.
 */
package com.af.path.types;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.OneToOneType;

public class JavaOneToOneType extends OneToOneType {

    private String field;
    private String tableName;

    public JavaOneToOneType(String field, String tableName) {
        // No argument passed to OneToOneType carries field or tableName, so the name comes only
        // from the override below.
        super(null, null, null, false, null, false, false,null, null);

        this.field = field;
        this.tableName = tableName;
    }

    public String getAssociatedEntityName(SessionFactoryImplementor f) {
        return tableName;
    }
}
