/*
 * Prints a page by loading its URL into a separate WebView and sending it to a printer job once
 * loading succeeds. printDocument shows the print dialog and returns if the user cancels.
 * Otherwise it sets an A4 layout in the chosen orientation, with 15-point left and right margins
 * and no top or bottom margin, then loads the URL.
 */
package com.melrinia.pc_banking.engine;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.web.WebView;
import javafx.stage.Window;

public class PrintDoc {

	private WebView webView;
	private PrinterJob job;
	private Window window;
	private PageOrientation orientation;

	public PrintDoc(PageOrientation orientation, Printer printer, Window window) {
		webView = new WebView();
		this.orientation = orientation;
		this.window = window;
		job = PrinterJob.createPrinterJob(printer);
	}

	public void printDocument(String url) {
		// createPrinterJob gives null when no job can be created, and then nothing is printed.
		if (job != null) {
			boolean show = job.showPrintDialog(window);
			if (!show) return;
			job.getJobSettings().setPageLayout(job.getPrinter().createPageLayout(Paper.A4,
					orientation, 15.0, 15.0, 0.0, 0.0));

			webView.setVisible(true);

			webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
				Platform.runLater(() -> {
					if (newValue != Worker.State.SUCCEEDED) {
						return;
					}

					webView.getEngine().print(job);
					job.endJob();
				});
			});

			webView.getEngine().load(url);
		}
	}
}
