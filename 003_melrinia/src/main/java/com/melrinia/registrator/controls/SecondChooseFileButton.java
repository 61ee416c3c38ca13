/*
 * Inherits all behavior from FirstChooseFileButton except getControlNames, which returns this
 * fixed list of eight names beginning with SecondFileName.
 */
package com.melrinia.registrator.controls;

public class SecondChooseFileButton extends FirstChooseFileButton {

    private String componentNames[] = {"SecondFileName", "SecondStorageTable", "FirstStorageTable", "PrintStorageButton", "RemoveKeyButton", "CopyKeyButton", "ChangePasswordButton", "ChangeAliasButton"};

    @Override
    public String[] getControlNames() {
        return componentNames;
    }


}
