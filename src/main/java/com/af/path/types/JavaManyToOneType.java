/*
 * Hibernate many-to-one type that reports the table name given at construction as its associated
 * entity name.
 */
package com.af.path.types;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.ManyToOneType;

public class JavaManyToOneType extends ManyToOneType {

    private String field;
    private String tableName;

    public JavaManyToOneType(String field, String tableName) {
        // The table name is also passed to ManyToOneType as its second argument.
        super(null, tableName);
        this.field = field;
        this.tableName = tableName;
    }

    public String getAssociatedEntityName(SessionFactoryImplementor f) {
        return tableName;
    }
}
