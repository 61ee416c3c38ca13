/*
 * Serves print and save-as requests whose JSON arguments name a document by URL. Printing picks
 * the default printer, or else the first installed one, and hands the document to PrintDoc in the
 * requested orientation. Each save method asks the user for a target file and remembers its folder
 * as a client property for the next dialog. It then copies the URL's content there, gunzipped for
 * RTF and PDF and raw for ZIP, and deletes the file that the URL's path names under the app root
 * folder.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.google.gson.JsonObject;

import com.melrinia.pc_banking.engine.PrintDoc;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.util.StatisticUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.stage.FileChooser;
import javafx.stage.Window;

@Bridge
public class PrintBridge {
    /**
     * Client property key under which the last chosen save folder is stored, and from which
     * getFileChooser reads it back.
     */
    private static final String SAVE_FILE_DIR_CLIENT_PROPERTY = "saveFileDir";
    private Window window;

    public PrintBridge(Window window) {
        this.window = window;
    }

    @BridgeMethod(platformThread = true)
    public void print(String args) throws Exception {
        // The arguments must hold filePath and isLandscape; a missing key makes get return null
        // and the following getAs call fail.
        JsonObject jsonObject = OfflineUtils.parseObject(args, JsonObject.class);
        String statusFilePath = jsonObject.get("filePath").getAsString();

        // Falls back to the first printer in the set when no default is configured, so the error
        // below is thrown only when none are installed.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            Iterator<Printer> allPrinterIterator = Printer.getAllPrinters().iterator();
            if (allPrinterIterator.hasNext()) {
                printer = allPrinterIterator.next();
            }
        }
        if (printer == null) {
            throw new RuntimeException("Установленных принтеров не обнаружено");
        }
        PageOrientation orientation;
        boolean isLandscape = jsonObject.get("isLandscape").getAsBoolean();
        if (isLandscape) {
            orientation = PageOrientation.LANDSCAPE;
        } else {
            orientation = PageOrientation.PORTRAIT;
        }

        PrintDoc printDoc = new PrintDoc(orientation, printer, window);
        printDoc.printDocument(statusFilePath);
    }

    /**
     * Uses the same default-then-first lookup as print, so it returns true exactly when print
     * would find a printer.
     */
    @BridgeMethod(platformThread = true)
    public boolean hasPrinter() {
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            Iterator<Printer> allPrinterIterator = Printer.getAllPrinters().iterator();
            if (allPrinterIterator.hasNext()) {
                printer = allPrinterIterator.next();
            }
        }
        if (printer != null) {
            return true;
        }
        return false;
    }

    @BridgeMethod(platformThread = true)
    public void saveAsRtf(String args) throws IOException {
        JsonObject jsonObject = OfflineUtils.parseObject(args, JsonObject.class);
        String fileName = jsonObject.get("fileName").getAsString();
        FileChooser fileChooser = getFileChooser(fileName, "Сохранение в RTF", "RTF", ".rtf");
        // A null result means the dialog was cancelled, and then nothing is written, recorded or
        // deleted.
        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            StatisticUtils.setUseRtf();
            String statusFilePath = jsonObject.get("filePath").getAsString();
            // Resolved before any copying, so a URL outside the root folder throws before the
            // target file is written or its folder remembered.
            Path tempFilePath = getTempFilePath(statusFilePath);
            ClientPropertiesBridge instance = ClientPropertiesBridge.getInstance();
            instance.setClientProperty(SAVE_FILE_DIR_CLIENT_PROPERTY, file.getParent(), true);
            // The source is read as gzip and written decompressed, replacing any existing file of
            // the chosen name.
            try (GZIPInputStream inputStream = new GZIPInputStream(new URL(statusFilePath).openStream())) {
                Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The file is removed only after the copy succeeds; if the copy throws it stays in
            // place.
            Files.delete(tempFilePath);
        }
    }

    @BridgeMethod(platformThread = true)
    public void saveAsPdf(String args) throws IOException {
        JsonObject jsonObject = OfflineUtils.parseObject(args, JsonObject.class);
        String fileName = jsonObject.get("fileName").getAsString();
        FileChooser fileChooser = getFileChooser(fileName, "Сохранение в PDF", "PDF", ".pdf");
        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            StatisticUtils.setUsePdf();
            String statusFilePath = jsonObject.get("filePath").getAsString();
            Path tempFilePath = getTempFilePath(statusFilePath);
            ClientPropertiesBridge instance = ClientPropertiesBridge.getInstance();
            instance.setClientProperty(SAVE_FILE_DIR_CLIENT_PROPERTY, file.getParent(), true);
            try (GZIPInputStream inputStream = new GZIPInputStream(new URL(statusFilePath).openStream())) {
                Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.delete(tempFilePath);
        }
    }

    @BridgeMethod(platformThread = true)
    public void saveAsZip(String args) throws IOException {
        JsonObject jsonObject = OfflineUtils.parseObject(args, JsonObject.class);
        String fileName = jsonObject.get("fileName").getAsString();
        FileChooser fileChooser = getFileChooser(fileName, "Сохранение в ZIP", "ZIP", ".zip");
        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            StatisticUtils.setUseZip();
            String statusFilePath = jsonObject.get("filePath").getAsString();
            Path tempFilePath = getTempFilePath(statusFilePath);
            ClientPropertiesBridge instance = ClientPropertiesBridge.getInstance();
            instance.setClientProperty(SAVE_FILE_DIR_CLIENT_PROPERTY, file.getParent(), true);
            // Unlike the RTF and PDF paths, the ZIP content is copied as is, without gzip
            // decoding.
            try (InputStream inputStream = new URL(statusFilePath).openStream()) {
                Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.delete(tempFilePath);
        }
    }

    /**
     * Builds a save dialog with one extension filter and the suggested name, opening in the
     * remembered folder only if that path still exists as a directory.
     */
    private FileChooser getFileChooser(String fileName, String title, String extName, String extension) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        fileChooser.setInitialFileName(fileName);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(extName, extension));
        ClientPropertiesBridge instance = ClientPropertiesBridge.getInstance();
        String dirPath = instance.getClientProperty(SAVE_FILE_DIR_CLIENT_PROPERTY);
        if (dirPath != null) {
            File dir = new File(dirPath);
            if (dir.isDirectory()) {
                fileChooser.setInitialDirectory(dir);
            }
        }
        return fileChooser;
    }

    private Path getTempFilePath(String statusFilePath) throws MalformedURLException {
        String rootFolder = String.valueOf(AppStore.currentAppStore().getRootFolder());
        Path root = Paths.get(rootFolder).toAbsolutePath().normalize();
        // Maps the URL's path part onto the app root folder, e.g. root /app and URL path
        // /docs/a.pdf give /app/docs/a.pdf.
        Path path = Paths.get(rootFolder + new URL(statusFilePath).getFile()).toAbsolutePath().normalize();
        // After normalization a path such as /app/../etc leaves the root and is rejected, as is a
        // path equal to the root itself, so only files inside the root can be deleted.
        if (!path.startsWith(root) || path.equals(root)) {
            throw new IllegalArgumentException("Недопустимый путь к файлу: " + statusFilePath);
        }
        return path;
    }
}
