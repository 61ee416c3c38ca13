package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The web view's context menu as the offline app shows it: its items are put into Russian when it opens (needs a
 * display for the JavaFX toolkit; skipped without one).
 */
class OfflineWebEngineContextMenuTest {

    /** Items the labels map does not name keep their text, and a menu opened again keeps the Russian labels. */
    @Test
    void itemsWithoutATranslationKeepTheirLabels() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // the toolkit is already running
        } catch (UnsupportedOperationException noDisplay) {
            assumeTrue(false, "no display");
        }
        CompletableFuture<String> labels = new CompletableFuture<>();
        Platform.runLater(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 200, 100));
            stage.show();
            javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu(new MenuItem("Copy"), new MenuItem("Select All"));
            menu.show(stage);
            ContextMenu.localize();
            ContextMenu.localize();
            labels.complete(menu.getItems().get(0).getText() + "|" + menu.getItems().get(1).getText());
            menu.hide();
            stage.close();
        });
        assertEquals("Копировать|Select All", labels.get(30, TimeUnit.SECONDS));
    }
}
