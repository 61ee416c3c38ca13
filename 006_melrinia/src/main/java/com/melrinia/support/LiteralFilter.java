package com.melrinia.support;

/**
 * Фильтр, возвращающий true, если в target присутствует свойство с именем
 * value.
 */
public final class LiteralFilter extends PropertyFilter {
    private final String value;

    public LiteralFilter(String value) {
        this.value = value;
    }

    @Override
    public boolean matches(PropertySource source, PropertySource target) {
        return target.hasProperty(value);
    }
    
    @Override
    protected int getKind() {
        return 2;
    }
    
    @Override
    public String toString() {
        return String.format("[%s]", value);
    }
}
