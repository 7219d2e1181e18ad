/*
 * Hibernate set-collection type that reports the table name given at construction as its
 * associated entity name.
 */
package com.af.path.types;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.SetType;

public class JavaListType extends SetType {
    private String field;
    private String tableName;

    public JavaListType(String field, String tableName) {
        super(null, field, tableName);

        this.field = field;
        this.tableName = tableName;
    }

    @Override
    public String getAssociatedEntityName(SessionFactoryImplementor factory) {
        // Ignores the factory and returns the constructor's tableName.
        return tableName;
    }
}
