package com.melrinia.pc_banking;

import com.melrinia.pc_banking.engine.OfflineWebEngine;
import com.melrinia.pc_banking.engine.PreloadScreen;
import com.melrinia.pc_banking.engine.bridge.ClientPropertiesBridge;
import com.melrinia.pc_banking.engine.protocol.OfflineURLStreamHandlerFactory;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.update.UpdateCenter;
import com.melrinia.sinker.util.StatisticUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

public final class PcBankingApp extends Application {
	private OfflineWebEngine engine;

    @Override
    public final void init() throws Exception {
		super.init();
        System.setProperty("prism.text", "t2k");
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
        // second call, so init must run once per process.
        URL.setURLStreamHandlerFactory(new OfflineURLStreamHandlerFactory());
        // Constructing this URL looks up a handler for the data protocol, so init fails with
        // MalformedURLException if none is available.
        new URL("data:");
	}

    @Override
    public final void start(Stage stage) throws Exception {
        try {
            Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
            engine = new OfflineWebEngine(stage);
            engine.openUrl("offline://webapp/index.html");
            stage.setTitle("Офлайн-Банк");
            stage.getIcons().addAll(
                    getImage("ibank2_24.png"),
                    getImage("ibank2_32.png"),
                    getImage("ibank2_48.png")
            );
            // The default size is 70% of the visual area; for example, 1920x1040 gives 1344x728.
            double loadWidth = primaryScreenBounds.getWidth()*0.7d;
            double loadHeight = primaryScreenBounds.getHeight()*0.7d;
            WindowSize size = getLastWindowSize(loadWidth, loadHeight, stage);
            Scene scene = new Scene(engine.getWebView(), size.width, size.height);
            scene.getStylesheets().add("offline://webapp/css/javafxContextMenu.css");
            stage.setScene(scene);
            addClosingHandler(stage);
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public final void stop() throws Exception {
        super.stop();
        if (engine != null) {
            engine.stop();
        }
        Handler.down();
        // System.exit ends the process even if non-daemon threads are still running.
        System.exit(0);
    }

    public static void main(String[] args) {
        StatisticUtils.startTimerLaunchingApp();
        PreloadScreen.showScreen();
        AppStore store;
        try {
            UpdateCenter updateCenter = new UpdateCenter();
            store = AppStore.currentAppStore();
            boolean needRestart = updateCenter.checkLocalUpdate(store);
            // When an update was applied, update.lock in the workspace is deleted and the process
            // exits after the message, without launching JavaFX.
            if (needRestart) {
                File f = store.getAppFile("workspace/update.lock");
                f.delete();
                PreloadScreen.hideScreen();
                showNeedRestartMessage();
                System.exit(0);
            }
        } catch (Exception e) {
            // Any failure of the update check aborts startup as a RuntimeException before launch.
            throw new RuntimeException("Ошибка при проверке локального обновления", e);
        }
        launch(args);
    }

    private static void showNeedRestartMessage() {
        JOptionPane.showMessageDialog(PreloadScreen.getDialog(),
                "Обновление завершено. Для продолжения работы перезапустите программу.",
                "Обновление",
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void addClosingHandler(Stage stage) {
        ClientPropertiesBridge clientPropertiesBridge = ClientPropertiesBridge.getInstance();
        // The maximized flag is always saved, but width and height only when not maximized, so the
        // last normal size survives a session that ends maximized.
        stage.setOnCloseRequest(event -> {
            clientPropertiesBridge.setClientProperty("screenMaximized", String.valueOf(stage.isMaximized()), true);
            if (!stage.isMaximized()) {
                clientPropertiesBridge.setClientProperty("screenWidth", String.valueOf(stage.getScene().getWidth()), true);
                clientPropertiesBridge.setClientProperty("screenHeight", String.valueOf(stage.getScene().getHeight()), true);
            }
        });
    }

    private Image getImage(String path) throws IOException {
        AppStore store = AppStore.currentAppStore();
        // try-with-resources closes the stream; any failure, including a missing icon, becomes a
        // RuntimeException naming the path.
        try (InputStream stream = store.getWebAppFileSecStream(store.getAppFile("webapp/img/icons/"+path))) {
            return new Image(stream);
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при загрузке изображения из ресурсов: "+path, e);
        }
    }

    private WindowSize getLastWindowSize(double loadWidth, double loadHeight, Stage stage) {
        ClientPropertiesBridge clientPropertiesBridge = ClientPropertiesBridge.getInstance();
        Double width = clientPropertiesBridge.getDoubleProperty("screenWidth");
        Double height = clientPropertiesBridge.getDoubleProperty("screenHeight");
        // parseBoolean gives false for a missing property, so a first run opens unmaximized; width
        // and height each fall back to the 70% default separately when absent.
        Boolean screenMaximized = Boolean.parseBoolean(clientPropertiesBridge.getClientProperty("screenMaximized"));
        stage.setMaximized(screenMaximized);
        return new WindowSize(width != null ? width : loadWidth, height != null ? height : loadHeight);
    }

    /**
     * Immutable pair whose private constructor is only called by the outer class.
     */
    static class WindowSize {
        private final double width;
        private final double height;
        private WindowSize(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }
}
