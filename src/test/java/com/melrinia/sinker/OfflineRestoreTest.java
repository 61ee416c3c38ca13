package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.melrinia.awtx.MessageDialog;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.update.UpdateLocalDist;
import com.melrinia.swing.table.DocumentTable;
import com.melrinia.util.Messages;
import com.melrinia.util.log.TraceLog;
import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The restore wizard's jobs: the current client version is saved under ./backup first, and an archived version under
 * ./backup is put back into the installation folder, files the archive does not hold removed.
 */
class OfflineRestoreTest {
    @TempDir
    Path dir;

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "wizard".equals(args[0])) {
            Thread user = new Thread(() -> {
                try {
                    // the user picks the archive and presses Restore, then Yes to the question and Close on the backup's end
                    for (int pressed = 0; pressed < 3; Thread.sleep(100)) {
                        for (Window w : Window.getWindows()) {
                            if (!w.isShowing()) {
                                continue;
                            }
                            if (pressed == 0 && w instanceof RestoreWizard) {
                                String restore = Messages.getMessage("RestoreWizardRestoreButton");
                                SwingUtilities.invokeAndWait(() -> DocumentOtpConfirmTest.find(w, DocumentTable.class).selectRow(0));
                                for (Component c : DocumentOtpConfirmTest.all(w)) {
                                    if (c instanceof JButton && restore.equals(((JButton) c).getText())) {
                                        SwingUtilities.invokeLater(((JButton) c)::doClick);
                                        pressed++;
                                    }
                                }
                            } else if (pressed > 0 && DocumentOtpConfirmTest.find(w, MessageDialog.class) != null) {
                                for (Component c : DocumentOtpConfirmTest.all(w)) {
                                    if (c instanceof JButton && MessageDialog.CLOSE.equals(c.getName())) {
                                        SwingUtilities.invokeAndWait(((JButton) c)::doClick);
                                        pressed++;
                                    }
                                }
                            }
                        }
                    }
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.exit(0);
            });
            user.setDaemon(true);
            user.start();
            RestoreWizard.main(new String[0]);
        }
        if (args.length > 0) {
            System.exit(new OfflineBackupCreator().createBackup() == null ? 1 : 0);
        }
        OfflineRestorer restorer = new OfflineRestorer();
        Object[] end = {"none"};
        restorer.addRestoreListener(e -> { if ("restore-end".equals(e.getPropertyName())) end[0] = e.getNewValue(); });
        restorer.initialize("backup");
        restorer.selectSource(0);
        restorer.run();
        System.exit(end[0] == null ? 0 : 1);
    }

    @Test
    void archivedVersionReplacesTheCurrentFiles() throws Exception {
        Files.createDirectories(dir.resolve("backup"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("backup/2.1.0.5_202612010930.zip")))) {
            zip.putNextEntry(new ZipEntry("settings.txt"));
            zip.write("old".getBytes());
            zip.closeEntry();
        }
        Files.write(dir.resolve("settings.txt"), "new".getBytes());
        Files.write(dir.resolve("stray.txt"), "x".getBytes());

        assertEquals(0, runIn(dir));
        assertEquals("old", Files.readString(dir.resolve("settings.txt")));
        assertFalse(Files.exists(dir.resolve("stray.txt")));
        assertTrue(Files.exists(dir.resolve("backup/2.1.0.5_202612010930.zip")));
    }

    /** With "save current" on (as the wizard opens), a backup that fails (no iBank.odb to read the version from) restores nothing. */
    @Test
    void restoreWaitsForTheCurrentVersionToBeSaved() throws Exception {
        assumeFalse(System.getenv().getOrDefault("DISPLAY", "").isEmpty(), "no display");
        Files.createDirectories(dir.resolve("backup"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("backup/2.1.0.5_202612010930.zip")))) {
            zip.putNextEntry(new ZipEntry("settings.txt"));
            zip.write("old".getBytes());
            zip.closeEntry();
        }
        Files.write(dir.resolve("settings.txt"), "new".getBytes());

        assertEquals(0, runIn(dir, "wizard"));
        assertEquals("new", Files.readString(dir.resolve("settings.txt")));
    }

    /** The version read from iBank.odb names the archive, which takes the program's files (by extension) and no others. */
    @Test
    void currentVersionIsSavedUnderBackup() throws Exception {
        Files.createDirectories(dir.resolve("db"));
        Files.write(dir.resolve("db/ibank.xml"), ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n"
                + "<ibank><refsMetaInfo version=\"7\"/><profile HOST=\"127.0.0.1\" PORT=\"9090\"/></ibank>").getBytes("windows-1251"));
        DatabaseManager.init(dir.resolve("db").toString());
        new UpdateLocalDist(new AppStore(dir.toFile()), new TraceLog(new ByteArrayOutputStream())).apply("update.xml");
        DatabaseManager.getDatabase("iBank.odb").close();
        Files.move(dir.resolve("db/iBank.odb"), dir.resolve("iBank.odb"));
        Files.write(dir.resolve("launcher.jar"), new byte[] {1});
        Files.write(dir.resolve("client.ini"), new byte[] {2});
        Files.write(dir.resolve("notes.txt"), new byte[] {3});

        assertEquals(0, runIn(dir, "backup"));
        File[] archives = dir.resolve("backup").toFile().listFiles();
        assertEquals(1, archives.length);
        assertTrue(archives[0].getName().matches("7_\\d{12}\\.zip"), archives[0].getName());
        Set<String> names = new HashSet<>();
        try (ZipFile zip = new ZipFile(archives[0])) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        assertEquals(Set.of("iBank.odb", "launcher.jar", "client.ini"), names);
    }

    private static int runIn(Path dir, String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>(List.of(java, "-Djava.awt.headless=" + !List.of(args).contains("wizard"), "-cp",
                System.getProperty("java.class.path"), OfflineRestoreTest.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }
}
