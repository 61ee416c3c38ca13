/*
 * Base text field for import fields: it tells whether a path names an existing regular file and,
 * on load, installs an input format chosen from the initial text.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.CharToken;
import com.melrinia.util.AliasTextField;
import com.melrinia.util.DateMaskFormatter;

import java.io.File;

public abstract class BaseImportField extends TextField {
    protected boolean isExistingFile(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    public void loadValue() {
        CharToken token;
        // An initial text of "." selects a date mask with "." as separator. Otherwise a CharToken
        // is built from the initial text, limited to the maximum length when that is non-zero, and
        // inverted whenever the initial text is non-empty.
        if (".".equals(getInitialText()))
            token = new DateMaskFormatter('.');
        else {
            if (getMaxLength() == 0)
                token = new CharToken(getInitialText());
            else
                token = new CharToken(getInitialText(), getMaxLength());
            token.setInverted(!"".equals(getInitialText()));
        }
        ((AliasTextField) getComponent()).setFormat(token);
    }
}
