package com.melrinia.util;

/**
 * Селектор, который находит элементы, у которых значение
 * атрибута (в нижнем регистре) начинается с заданной строки.
 * Имеет вид {@literal [name^=value]}.
 *
 */
public final class StartsWithSelector extends AttributeSelector {

    public StartsWithSelector(final String key, final String value) {
        super(key, value);
    }

    @Override
    public boolean matches(final Element2 root, final Element2 element) {
        // Only the attribute value is lower-cased, so this.value must already be lower case or
        // nothing will match.
        return element.hasAttr(this.key) && element.getAttr(this.key).toLowerCase().startsWith(this.value);
    }

    @Override
    public String toString() {
        return String.format("[%s^=%s]", this.key, this.value);
    }
}
