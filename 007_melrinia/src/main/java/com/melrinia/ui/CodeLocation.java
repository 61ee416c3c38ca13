/*
 * Value object for one stack-frame position (method, file, line) with field-based equality, so
 * equal positions can serve as map keys or be deduplicated. toString renders the
 * "method(File.java:42)" form.
 */
package com.melrinia.ui;

class CodeLocation {
    String fileName;
    String methodName;
    int lineNumber;

    public CodeLocation(String methodName, int lineNumber, String fileName) {
        this.methodName = methodName;
        this.lineNumber = lineNumber;
        // A null file name is replaced here, so equals and hashCode can call fileName methods
        // without null checks.
        this.fileName = fileName == null ? "<Unknown Source>" : fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        CodeLocation that = (CodeLocation) o;

        if (lineNumber != that.lineNumber) return false;
        if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null) return false;
        if (!fileName.equals(that.fileName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = fileName.hashCode();
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + lineNumber;
        return result;
    }

    @Override
    public String toString() {
        // A negative line number prints as ":?", e.g. "run(Foo.java:?)".
        return methodName + "(" + (fileName == null ? "Unknown Source" : fileName) +
            (lineNumber >= 0 ? ":" + lineNumber : ":?") + ")";
    }
}
