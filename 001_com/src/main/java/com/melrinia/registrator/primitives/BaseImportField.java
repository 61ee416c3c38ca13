/*
 * Abstract base for file-path text fields: isExistingFile accepts only an existing regular file,
 * and initialize installs the input restriction on the RestrictedTextField.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.common.CharInputRestriction;
import com.melrinia.common.InputRestriction;
import com.melrinia.common.RestrictedTextField;

import java.io.File;

public abstract class BaseImportField extends TextField{

    protected boolean isExistingFile(String fileName) {
        File file = new File(fileName);
        return file.exists() && file.isFile();
    }

    @Override
    public void initialize() {
        InputRestriction restrictionsModel;
        if (".".equals(getAllowedChars())){
            restrictionsModel = new CharInputRestriction('.');
        } else {
            // A max length of 0 means the restriction gets no length limit; an empty
            // allowed-characters string leaves the restriction disabled.
            if (getMaxLength() == 0){
                restrictionsModel = new InputRestriction(getAllowedChars());
            } else {
                restrictionsModel = new InputRestriction( getAllowedChars(),getMaxLength());
            }
            restrictionsModel.setEnabled(!("".equals(getAllowedChars())));
        }
		((RestrictedTextField) getComponent())
                .setRestriction(restrictionsModel);
    }
}
