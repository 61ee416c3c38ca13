package com.melrinia.ibank.export.components.physicalibankstamp;

import com.melrinia.ibank.export.components.ComponentCompilerImpl;

/**
 * Compiler of the physical iBank stamp: the shared expression collection and copy-constructor
 * compilation of ComponentCompilerImpl.
 */
public class PhysicalIBankStampCompiler extends ComponentCompilerImpl {

    public PhysicalIBankStampCompiler(Class componentClass) {
        super(componentClass);
    }
}
