/*
 * Hides the preload screen and shows the main stage, blocking the caller meanwhile: Swing first
 * makes the screen transparent, then the JavaFX thread shows the stage, hides the screen and opens
 * the latch.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.PreloadScreen;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

@Bridge(threadsCount = 1)
public class PreloadScreenBridge {
    private final Stage stage;

    public PreloadScreenBridge(Stage stage) {
        this.stage = stage;
    }

    @BridgeMethod
    public void hidePreloadScreen() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            PreloadScreen.setOpacity(0);
            Platform.runLater(() -> {
                stage.show();
                PreloadScreen.hideScreen();
                latch.countDown();
            });
        });
        // The wait is capped at five seconds and its result is ignored, so a stalled JavaFX step
        // delays the caller by at most that long.
        latch.await(5, TimeUnit.SECONDS);
    }
}
