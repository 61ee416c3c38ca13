package com.melrinia.pc_banking.engine.bridge;

import javafx.stage.Stage;

/**
 * Файловые диалоги страницы; окно-владелец - главное окно программы.
 */
@Bridge
public class FileHelperBridge {
    private final Stage stage;

    public FileHelperBridge(Stage stage) {
        this.stage = stage;
    }
}
