package com.melrinia.ibank.print.components.physicalibankstamp;

import com.melrinia.ibank.print.components.ComponentCompilerImpl;

/**
 * Компилятор штампа банка для физических лиц: выражения штампа собираются и компонент
 * переносится в отчет как у остальных компонентов.
 */
public class PhysicalIBankStampCompiler extends ComponentCompilerImpl<PhysicalIBankStampComponent> {

    public PhysicalIBankStampCompiler(Class<PhysicalIBankStampComponent> componentClass) {
        super(componentClass);
    }
}
