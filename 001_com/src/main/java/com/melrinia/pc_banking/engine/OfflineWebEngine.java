/*
 * Hosts the JavaFX WebView that runs the offline web application and wires Java objects into its
 * JavaScript global scope. When a page load succeeds, the constructor's listener checks the JS
 * stack size, initializes reference data and synchronization, and reads the page's window object
 * again. It then injects the bridges and calls startApplication(). Injected IExecution objects are
 * remembered so that stop can shut them down along with the shared bridge and transport services.
 * Any startup failure ends the process after an error dialog.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.pc_banking.JavaVersionChecker;
import com.melrinia.pc_banking.engine.bridge.BridgeCreator;
import com.melrinia.pc_banking.engine.bridge.ClientPropertiesBridge;
import com.melrinia.pc_banking.engine.bridge.DialupTransportBridge;
import com.melrinia.pc_banking.engine.bridge.FileHelperBridge;
import com.melrinia.pc_banking.engine.bridge.JsOfflineBridge;
import com.melrinia.pc_banking.engine.bridge.PreloadScreenBridge;
import com.melrinia.pc_banking.engine.bridge.PrintBridge;
import com.melrinia.pc_banking.engine.bridge.ServiceTransportBridge;
import com.melrinia.pc_banking.engine.bridge.SignerBridge;
import com.melrinia.pc_banking.engine.bridge.SignerSessionBridge;
import com.melrinia.pc_banking.engine.bridge.SinkerTransportBridge;
import com.melrinia.pc_banking.engine.bridge.StatisticBridge;
import com.melrinia.pc_banking.engine.bridge.SynchronizeTransportBridge;
import com.melrinia.pc_banking.engine.bridge.WebEngineJsCaller;
import com.melrinia.pc_banking.engine.bridge.WebViewBridge;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.JsBridgeProxy;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.transport.TransportSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public final class OfflineWebEngine {

	private final WebView webView;
	private final WebEngine webEngine;
	private JSObject window;
	/**
	 * Every injected object that implements IExecution, in injection order; stop shuts them down
	 * in that order.
	 */
	private final List<IExecution> executions;
	private static final Locale DEFAULT_LOCALE = new Locale("ru_RU");
	private static final Console CONSOLE = new Console();
	
	public OfflineWebEngine(final Stage stage) {
		webView = new WebView();
		executions = new ArrayList<>();
		webEngine = webView.getEngine();
		// The window object of the blank page; each loaded page gets its own, fetched again when
		// the page has loaded, before the bridges are injected.
		window = (JSObject) webEngine.executeScript("window");
		injectObject("console", CONSOLE);
		
		// Page errors and alert() calls are swallowed by empty handlers, so nothing is shown for
		// them.
		webEngine.setOnError(event -> {});

		webEngine.setOnAlert(event -> {});

		// This listener fires on every state change, but only a SUCCEEDED load starts the
		// application. The bridges go into the window read just before initGlobals, and
		// startApplication runs after them.
		webEngine.getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == Worker.State.SUCCEEDED) {
				try {
					// If the JS stack is too small, the process exits with status 0 before
					// anything else is initialized.
					if (!new JavaVersionChecker().checkAvailableJsStackSize(webEngine)) {
						System.exit(0);
					}
					RefInformator.init();
					Synchronizer.update();
					window = (JSObject) webEngine.executeScript("window");
					initGlobals(stage);
					Handler.init();
					webEngine.executeScript("startApplication()");
				} catch (Exception e) {
					e.printStackTrace();
					PreloadScreen.hideScreen();
					String errMsg = "В ходе запуска программы возникла ошибка. Обратитесь в службу технической поддержки банка.";
					JOptionPane.showMessageDialog(PreloadScreen.getDialog(), errMsg,
							"Офлайн-Банк", JOptionPane.ERROR_MESSAGE);
					Handler.writeLog(errMsg, e);
					System.exit(-1);
				}
			}
		});

		webView.setOnContextMenuRequested(event -> {
			ContextMenu.localize();
		});
		
		// Sets the JVM-wide default locale, which affects every later locale-dependent operation
		// in the process.
		Locale.setDefault(DEFAULT_LOCALE);
	}

	public final WebView getWebView() {
		return webView;
	}

	public final void openUrl(String url) {
		webView.getEngine().load(url);
	}

	/**
	 * Sets the member on the window object read most recently; after a page load, that is the
	 * loaded page.
	 */
	public final void injectObject(String name, Object object) {
		if (object instanceof IExecution) {
			executions.add((IExecution) object);
		}
		window.setMember(name, object);
	}

	public final void stop() {
		executions.forEach(IExecution::shutdown);
		BridgeCreator.shutdown();
		TransportSystem.shutdown();
	}

	/**
	 * Registers the JS-calling bridge for Java code, then wraps each Java bridge with
	 * BridgeCreator and exposes it under a double-underscore name. The web view must already be in
	 * a scene with a window, because PrintBridge receives webView.getScene().getWindow().
	 */
	private void initGlobals(Stage stage) {
		JsOfflineBridge jsBridge = new JsOfflineBridge(new WebEngineJsCaller("offline/bridge/jsBridge", webEngine));
		JsBridgeProxy.setInstance(jsBridge);
		JsBridgeProxy.setUserAgent(webEngine.getUserAgent());
		injectObject("__SinkerTransportBridge__", BridgeCreator.create(new SinkerTransportBridge()));
		injectObject("__SynchronizeTransportBridge__", BridgeCreator.create(new SynchronizeTransportBridge()));
		injectObject("__ServiceTransportBridge__", BridgeCreator.create(new ServiceTransportBridge()));
		injectObject("__SignerBridge__", BridgeCreator.create(new SignerBridge()));
		injectObject("__SignerSessionBridge__", BridgeCreator.create(new SignerSessionBridge()));
		injectObject("__PrintBridge__", BridgeCreator.create(new PrintBridge(webView.getScene().getWindow())));
		injectObject("__FileHelperBridge__", BridgeCreator.create(new FileHelperBridge(stage)));
		injectObject("__StatisticBridge__", BridgeCreator.create(new StatisticBridge()));
		injectObject("__ClientPropertiesBridge__", BridgeCreator.create(ClientPropertiesBridge.getInstance()));
		injectObject("__DialupTransportBridge__", BridgeCreator.create(new DialupTransportBridge()));
		injectObject("__WebViewBridge__", BridgeCreator.create(new WebViewBridge(webView)));
		injectObject("__PreloadScreenBridge__", BridgeCreator.create(new PreloadScreenBridge(stage)));
	}
}
