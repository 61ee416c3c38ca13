/*
 * Builds two lookup tables indexed by enum ordinal that give each listed ExportStatus and
 * ExportFormat constant a fixed number counting from 1; for example, ExportStatus.ERROR maps to 3.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.ExportFormat;

class EnumSwitchMaps {
    static final int[] exportStatusMap = new int[ExportStatus.values().length];
    static final int[] exportFormatMap;

    static {
        // Each entry sits in its own try, so a constant missing from the enum at run time raises
        // NoSuchFieldError and leaves only its slot at 0 instead of failing class initialization;
        // constants not listed here also stay 0.
        try {
            exportStatusMap[ExportStatus.OK.ordinal()] = 1;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            exportStatusMap[ExportStatus.NO_OPERATION.ordinal()] = 2;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            exportStatusMap[ExportStatus.ERROR.ordinal()] = 3;
        } catch( NoSuchFieldError ignored ) {
        }
        exportFormatMap = new int[ExportFormat.values().length];
        try {
            exportFormatMap[ExportFormat.CSV.ordinal()] = 1;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            exportFormatMap[ExportFormat._1C.ordinal()] = 2;
        } catch( NoSuchFieldError ignored ) {
        }
        try {
            exportFormatMap[ExportFormat.IBANK2.ordinal()] = 3;
        } catch( NoSuchFieldError ignored ) {
        }
    }
}
