/*
 * Lists the output formats with their MIME type, file extension and display name. ExporterFactory
 * builds exporters for exactly the first seven; the rest are flagged as machine formats.
 */
package com.melrinia.ibank.print;

public enum ExporterType {

    LISP("text/plain", "lisp", "LISP"),
    RTF("application/rtf", "rtf", "RTF"),
    PDF("application/pdf", "pdf", "PDF"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", "XLSX"),
    HTML("text/html", "html", "HTML"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", "DOCX"),
    ODT("application/vnd.oasis.opendocument.text", "odt", "ODT"),

    /**
     * Every constant from here on passes isMachineFormat true. Several share a MIME type and
     * extension, such as text/plain with txt for _1C, IBANK2, STF and MULTICASH.
     */
    _1C("text/plain", "txt", "1C", true),
    CSV("text/csv", "csv", "CSV", true),
    IBANK2("text/plain", "txt", "IBANK2", true),
    STF("text/plain", "txt", "STF", true),
    UFEBS("application/zip", "zip", "UFEBS", true),
    /**
     * Shares the name XLSX with the XLSX constant, so valueOfName("xlsx") returns XLSX, which is
     * declared first, and never this one.
     */
    XLSX_MACHINE("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", "XLSX", true),
    MULTICASH("text/plain", "txt", "MULTICASH", true);

    private final String mimeType;
    private final String extension;
    private final String name;
    private final boolean isMachineFormat;

    ExporterType(String mimeType, String extension, String name) {
        this(mimeType, extension, name, false);
    }

    ExporterType(String mimeType, String extension, String name, boolean isMachineFormat) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.name = name;
        this.isMachineFormat = isMachineFormat;
    }

    /**
     * Matches the display name case-insensitively and returns the first hit in declaration order.
     * A null or unknown name matches nothing and ends in IllegalArgumentException.
     */
    public static ExporterType valueOfName(String name) {
        for (ExporterType value : values()) {
            if (value.getName().equalsIgnoreCase(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Неизвестное наименование экспортера: '" + name + "'");
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final String getFileExtension() {
        return extension;
    }

    public final String getName() {
        return name;
    }

    public final boolean isMachineFormat() {
        return isMachineFormat;
    }
}
