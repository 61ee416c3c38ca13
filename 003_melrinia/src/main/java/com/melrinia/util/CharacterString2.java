/*
 * A token that carries one string value and is tagged with the character string type when it is
 * constructed. Its setter returns the same instance, so calls can be chained, and toString gives
 * the stored value, which is null until it is set.
 */
package com.melrinia.util;

/**
 * Character string token holding a string value.
 */
final class CharacterString2 extends Token
{
    private String value;

    CharacterString2()
    {
        super();
        // The type tag is set once here and is not changed anywhere else in this class.
        this.type = StringTags.Character;
    }

    @Override
    Token copy()
    {
        this.value = null;
        return this;
    }

    CharacterString2 setValue(String value)
    {
        this.value = value;
        return this;
    }

    String getValue()
    {
        return this.value;
    }

    @Override
    public String toString()
    {
        return this.getValue();
    }

}
