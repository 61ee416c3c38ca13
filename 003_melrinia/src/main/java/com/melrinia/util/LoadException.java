/*
 * Checked exception that carries a numeric error code and a detail string besides its message.
 */
package com.melrinia.util;

public class LoadException extends Exception {
int    errorCode;
String detail;

public LoadException(String msg, int errorCode, String detail) {
    super(msg);
    this.errorCode = errorCode;
    this.detail    = detail;
}

public int getErrorCode() {
    return errorCode;
}

public String getDetail() {
    return detail;
}

}
