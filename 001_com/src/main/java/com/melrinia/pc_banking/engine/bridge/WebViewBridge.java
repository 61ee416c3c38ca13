/*
 * Exposes the WebView zoom to the bridge as an integer percentage; both methods ask through their
 * annotation to run on the FX thread.
 */
package com.melrinia.pc_banking.engine.bridge;

import javafx.scene.web.WebView;

@Bridge
public class WebViewBridge {

    private WebView webView;

    public WebViewBridge(WebView webView) {
        this.webView = webView;
    }

    /**
     * Возвращает текущий зум.
     */
    @BridgeMethod(platformThread = true)
    public int getZoom() {
        // A zoom factor of 1.25 becomes 125; fractional percentages are truncated by the cast.
        return (int) (webView.getZoom() * 100);
    }

    /**
     * Масштабирование экрана.
     */
    @BridgeMethod(platformThread = true)
    public void setZoom(int zoom) {
        // Division by a double keeps fractions, so 150 becomes 1.5 rather than 1.
        webView.setZoom(zoom / 100d);
    }
}
