/*
 * Holds either literal text or a ${name} placeholder. resolve returns the literal, or the
 * DocumentData string field with that name.
 */
package com.melrinia.util;

import com.melrinia.document.DocumentData;

class VariableReference
{
    private boolean plain;
    String value;

    public VariableReference (String varRef) {
        int refLen = varRef.length ();
        // Requires at least four characters, so "${}" stays literal. For example, "${title}"
        // stores title, while "$title" or "{x}" is kept as plain text.
        if (refLen > 3 && varRef.charAt (0) == '$' && varRef.charAt (1) == '{'
                && varRef.charAt (refLen - 1) == '}') {
            plain = false;
            value = varRef.substring (2, refLen - 1);
        } else {
            plain = true;
            value = varRef;
        }
    }

    public String resolve (DocumentData document) {
        if (plain) {
            return value;
        }

        return document.getStringField (value);
    }

    public String getVariableName () {
        // Literal references have no variable, so this returns null for them.
        if (plain) {
            return null;
        }

        return value;
    }
}
