package com.melrinia.ui;

/**
 * A drawing target that a print script fills (GraphicsPrinter, ReportBuilder, RtfWriter) and that
 * is handed to a CompletionListener when the script is done.
 */
public interface CallbackResult {
}
