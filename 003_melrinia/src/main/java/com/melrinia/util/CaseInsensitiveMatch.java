package com.melrinia.util;

/**
 * Attribute selector.
 * <p>
 * Matches when the input has the attribute and its trimmed value equals the
 * stored pattern, ignoring case.
 */
public final class CaseInsensitiveMatch extends AttributeSelector
{
    public CaseInsensitiveMatch( String name, String pattern )
    {
        super( name, pattern );
    }

    /** {@inheritDoc} */
    public boolean matches( Element2 directParent, Element2 input )
    {
        // A missing attribute never matches, even when the stored pattern is empty.
        if( !input.hasAttribute( name ) )
        {
            return false;
        }

        // Only the input is trimmed; the stored pattern is compared as given.
        String attr = input.getAttribute( name ).trim();
        return value.equalsIgnoreCase( attr );
    }

    /** {@inheritDoc} */
    public String toString()
    {
        return String.format( "[%s=%s]", name, value );
    }
}
