package com.melrinia.ibank.export;

/*package*/ class SourcePath {
    String source;
    /* пример : для source "/m/second_signature_box"
     slashedPath выглядит так: "//m/second_signature_box" */
    String slashedPath;
    int offset;
    int limit;

    public SourcePath(String source) {
        this.source = source;
        // Puts a second slash after the first character, so "/m/x" becomes "//m/x"; an empty
        // source throws StringIndexOutOfBoundsException.
        slashedPath = new StringBuilder(source).insert(1,'/').toString();
    }

}
