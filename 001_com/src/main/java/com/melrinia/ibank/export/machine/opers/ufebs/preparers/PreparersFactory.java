/*
 * Maps a PackageType to a new preparer instance on each call; ED211, EPD and ESID are handled, and
 * any other type throws UnsupportedOperationException.
 */
package com.melrinia.ibank.export.machine.opers.ufebs.preparers;

import com.melrinia.ibank.export.machine.opers.ufebs.PackageType;

public class PreparersFactory {

    private PreparersFactory() {
    }

    public static IPackagePreparer getTranslator(PackageType packageType) {
        // A null packageType makes the switch throw NullPointerException before any case is
        // checked.
        switch (packageType) {
            case ED211:
                return new ED211PackagePreparer();
            case EPD:
                return new EpdPackagePreparer();
            case ESID:
                return new EsidPackagePreparer();
            default:
                throw new UnsupportedOperationException("Неподдерживаемый тип экспортируемого пакета");
        }
    }

}
