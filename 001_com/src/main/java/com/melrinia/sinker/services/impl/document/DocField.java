/*
 * Pairs a numeric field id with an alias; the ContentField constructor takes the field's name as
 * the alias.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.content.ContentField;

class DocField
{
    private final int id;
    private final String alias;

    DocField(final ContentField contentField)
    {
        this(contentField.getId(), contentField.getName());
    }

    DocField(final int id, final String alias)
    {
        this.id = id;
        this.alias = alias;
    }

    int getId()
    {
        return id;
    }

    String getAlias()
    {
        return alias;
    }
}
