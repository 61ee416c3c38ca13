package com.melrinia.ibank.export;

/**
 * Форматы, в которые можно экспортировать отчет
 */
public enum ExportFormat {
    /**
     * Several formats share the same extension and MIME type (txt, text/plain), so only the label
     * tells them apart; labels must stay unique for fromName.
     */
    LISP("text/plain", "lisp", "LISP"),
    RTF("application/rtf", "rtf", "RTF"),
    PDF("application/pdf", "pdf", "PDF"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", "XLSX"),
    HTML("text/html", "html", "HTML"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", "DOCX"),
    ODT("application/vnd.oasis.opendocument.text", "odt", "ODT"),

    /**
     * Formats marked special have no case in ExporterFactory, so createExporter throws for them.
     */
    _1C("text/plain", "txt", "1C", true),
    CSV("text/csv", "csv", "CSV", true),

    IBANK2("text/plain", "txt", "IBANK2", true),
    STF("text/plain", "txt", "STF", true),

    UFEBS("application/zip", "zip", "UFEBS", true),

    ;


    private final String mimeType;
    private final String extension;
    private final String label;

    private final boolean special;


    ExportFormat(String mimeType, String extension, String label) {
        this(mimeType, extension, label, false);
    }

    ExportFormat(String mimeType, String extension, String label, boolean special) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.label = label;
        this.special = special;
    }


    /**
     * поиск по имени
     * 
     * @param name имя носителя
     * @return носитель
     * @throws IllegalArgumentException если на найден носитель с таким именем
     */
    public static ExportFormat fromName(String name) {
        // Matches on the label, not the enum constant name, ignoring case; "1c" resolves to _1C. A
        // null name matches nothing and ends in the exception.
        for (ExportFormat exporter : ExportFormat.values()) {
            if (exporter.getName().equalsIgnoreCase(name)) {
                return exporter;
            }
        }
        throw new IllegalArgumentException("Неизвестное наименование экспортера: '" + name + "'");
    }


    /**
     * Возвращает тип MIME для указанного формата
     * 
     * @return тип MIME
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Возвращает расширение файла для указанного формата
     * 
     * @return расширение
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Возвращает наименование экспортера
     * 
     * @return наименование экспортера
     */
    public String getName() {
        return label;
    }

    /**
     * True for _1C, CSV, IBANK2, STF and UFEBS, which ExporterFactory cannot build.
     */
    public boolean isSpecial() {
        return special;
    }

}
