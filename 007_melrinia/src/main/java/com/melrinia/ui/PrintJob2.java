/*
 * Renders a named job into a file. The constructor reads the target file name and page orientation
 * from the properties, and print builds the report pages in a preview module, then hands each
 * page's text to MethodInvoker with printSettings set as the output.
 */
package com.melrinia.ui;

import java.util.ArrayList;
import java.util.Properties;

public class PrintJob2 {
  private RtfWriter printSettings;

  private String fileName;
  private Object context;
  private String jobName;
  private String errorTitle;

  public PrintJob2(String jobName, Object context, String errorTitle, Properties properties) {
    this.jobName = jobName;
    this.context = context;
    this.errorTitle = errorTitle;
    fileName = properties.getProperty("file");
    printSettings = RtfWriter.getInstance();
    // Only the exact value landscape gives orientation 1; any other value or a missing property
    // gives portrait.
    String orientation = properties.getProperty("awt.print.orientation");
    // 1 - альбомная ориентация, 0 - книжная
    if ("landscape".equals(orientation))
      printSettings.setOrientation(1);
    else
      printSettings.setOrientation(0);
  }

  public void print() throws PrintException {
    try {
      ReportBuilder report = ReportBuilder.create("preview-print-module");
      GraphicsHints.setOutput(report);
      GraphicsHints.build(report, context, this.jobName, errorTitle);
      ArrayList pages = report.collectDocuments();
      printSettings.openFile(fileName);
      GraphicsHints.setOutput(printSettings);
      for (int i = 0; i < pages.size(); i++) {
        // A break goes before every page but the first, so three pages get two breaks.
        if (i > 0)
          printSettings.pageBreak();
        MethodInvoker.getStatic(((StringBuffer) pages.get(i)).toString());
      }
      printSettings.finish();
    } catch (Throwable e) {
      e.printStackTrace();
      MethodInvoker.invokeStatic(errorTitle, new Object[] { e });
    } finally {
      printSettings.close();
    }
  }
}
