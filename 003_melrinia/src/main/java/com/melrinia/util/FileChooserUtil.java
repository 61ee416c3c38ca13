/*
 * Shows Swing open and save dialogs for one file, several files or a directory, all through one
 * JFileChooser kept in a static field. Each public dialog method first runs configureChooser,
 * which creates the chooser if needed, clears its filters, loads localized strings into UIManager
 * and applies the title, selection mode, start directory and preselected file. The method then
 * adds an optional extension filter, shows the dialog and maps the result to a File or a Vector.
 * Settings left by one dialog remain on the shared chooser unless the next one sets them again,
 * and resetChooser discards it so a fresh one is built.
 */
package com.melrinia.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
* Интерфейс диалогов открытия/сохранения файла/папки
*/
public final class FileChooserUtil
{
    /**
     * The UIManager value under this key serves as the marker of whether localized strings are
     * already loaded.
     */
    private static final String ACCEPT_ALL_TEXT_KEY = "FileChooser.acceptAllFileFilterText";
    private static JFileChooser chooser;
    private static Properties localeBundle;
    /**
     * The accept-all text seen right after the last load. It is null until the first load, so the
     * first dialog always loads strings.
     */
    private static String loadedAcceptAllText = null;

    private FileChooserUtil()
    {
    }

    /**
    * Подгружает текст для JFileChooser из properties-файла rc/MelriniaFileChooser_&lt;localeName&gt;.properties,
    * если текущий текст в UIManager отличается от загруженного ранее.
    */
    private static void loadLocalizedStrings(String localeName)
    {
        String chooserLocaleName = (String)UIManager.get(ACCEPT_ALL_TEXT_KEY);
        // Reloading happens only when the accept-all text differs from the recorded one. A
        // different localeName with unchanged text does not reload.
        if(!chooserLocaleName.equals(loadedAcceptAllText))
        {
            localeBundle = new Properties();
            try
            {
                // A missing resource for localeName gives a null stream; the default strings stay.
                java.io.InputStream is = FileChooserUtil.class.getResourceAsStream("rc/MelriniaFileChooser_" + localeName + ".properties");
                if(is != null)
                    localeBundle.load(is);
            }
            catch(IOException ioExc)
            {
                // An I/O error while reading the properties is rethrown unchecked.
                throw new RuntimeException(ioExc);
            }

            for(Enumeration keys = localeBundle.propertyNames(); keys.hasMoreElements();)
            {
                String key = (String)keys.nextElement();
                // Each key in the properties file becomes a UIManager default, so later
                // JFileChooser UI lookups find the localized text.
                UIManager.put(key, localeBundle.getProperty(key));
            }

            chooserLocaleName = (String)UIManager.get(ACCEPT_ALL_TEXT_KEY);
            // Recording the text after the puts means later calls skip loading until the text
            // changes again.
            loadedAcceptAllText = chooserLocaleName;
            // The chooser already exists at this point, and its UI is rebuilt so it shows the new
            // strings.
            SwingUtilities.updateComponentTreeUI(chooser);
        }
    }

    private static void configureChooser(
            String dialogTitle,
            String dir,
            int fileSelectionMode,
            String chooserSelectedFile)
    {
        // Must run before loadLocalizedStrings, which refreshes the chooser's UI and needs the
        // chooser to exist.
        ensureChooser();

        // Removes filters added by an earlier dialog, since the chooser is shared.
        chooser.resetChoosableFileFilters();
        loadLocalizedStrings(com.melrinia.ui.AppContext2.getInstance().getLocaleCode());
        // A null title leaves the previous dialog's title in place.
        if(dialogTitle != null)
            chooser.setDialogTitle(dialogTitle);
        // Callers pass 0, 1 or 2, the JFileChooser values for files only, directories only, and
        // files and directories.
        chooser.setFileSelectionMode(fileSelectionMode);
        if(dir != null)
        {
            File currentDir = new File(dir);
            // A path that is missing or is not a directory is ignored, and the chooser keeps its
            // current directory.
            if(currentDir.isDirectory())
                chooser.setCurrentDirectory(currentDir);
        }
        if(chooserSelectedFile == null)
            chooserSelectedFile = "";
        chooser.setSelectedFile(new File(chooserSelectedFile));
    }

    private static File selectedFileOrNull(int appr)
    {
        File selectedFile = null;
        // 0 is JFileChooser.APPROVE_OPTION, so cancel or error returns null.
        if(appr == 0)
            selectedFile = chooser.getSelectedFile();
        return selectedFile;
    }

    private static Vector selectedFilesOrEmpty(int appr)
    {
        Vector selectedFiles = new Vector();
        // On cancel or error the result is an empty Vector rather than null.
        if(appr == 0)
            Collections.addAll(selectedFiles, chooser.getSelectedFiles());
        return selectedFiles;
    }

    public static File showOpenFileDialog(Component parent, String dialogTitle, String dir)
    {
        return showOpenFileDialog(parent, dialogTitle, dir, null, null);
    }

    public static Vector showOpenMultiDialog(Component parent, String dialogTitle, String dir)
    {
        return showOpenMultiDialog(parent, dialogTitle, dir, null, null);
    }

    public static Vector showOpenMultiDialog(
            Component parent,
            String dialogTitle,
            String dir,
            String descriptionFilter,
            String nameFilter)
    {
        configureChooser(dialogTitle, dir, 0, null);
        chooser.setMultiSelectionEnabled(true);
        // A filter is added only when both the description and the pattern are given; with either
        // one null, no extension filter is set.
        if(descriptionFilter != null && nameFilter != null)
            chooser.setFileFilter(new ExtensionFileFilter(descriptionFilter, nameFilter));
        int appr = chooser.showOpenDialog(parent);
        return selectedFilesOrEmpty(appr);
    }

    public static void resetChooser()
    {
        // The next dialog creates a new JFileChooser, and strings already put into UIManager are
        // still there for it.
        chooser = null;
    }

    private static void ensureChooser()
    {
        if(chooser == null)
            chooser = new JFileChooser();
    }

    public static File showOpenFileDialog(
            Component parent,
            String dialogTitle,
            String dir,
            String descriptionFilter,
            String nameFilter)
    {
        configureChooser(dialogTitle, dir, 0, null);
        if(descriptionFilter != null && nameFilter != null)
            chooser.setFileFilter(new ExtensionFileFilter(descriptionFilter, nameFilter));
        int appr = chooser.showOpenDialog(parent);
        return selectedFileOrNull(appr);
    }

    public static File showCustomFileDialog(
            Component parent,
            String dialogTitle,
            String dir,
            String descriptionFilter,
            String nameFilter,
            boolean isAcceptAllFilterEnabled,
            String chooserSelectedFile)
    {
        // Mode 2 lets the user pick either a file or a directory, with the given name preselected.
        configureChooser(dialogTitle, dir, 2, chooserSelectedFile);
        if(descriptionFilter != null && nameFilter != null)
            chooser.setFileFilter(new ExtensionFileFilter(descriptionFilter, nameFilter));
        chooser.setAcceptAllFileFilterUsed(isAcceptAllFilterEnabled);
        int appr = chooser.showOpenDialog(parent);
        return selectedFileOrNull(appr);
    }

    public static File showSaveFileDialog(Component parent, String dialogTitle, String dir)
    {
        return showSaveFileDialog(parent, dialogTitle, dir, null, null, null);
    }

    public static File showSaveFileDialog(
            Component parent,
            String dialogTitle,
            String dir,
            String selectedFileName)
    {
        return showSaveFileDialog(parent, dialogTitle, dir, selectedFileName, null, null);
    }

    public static File showSaveFileDialog(
            Component parent,
            String dialogTitle,
            String dir,
            String selectedFileName,
            String descriptionFilter,
            String nameFilter)
    {
        configureChooser(dialogTitle, dir, 0, selectedFileName);
        if(descriptionFilter != null && nameFilter != null)
            chooser.setFileFilter(new ExtensionFileFilter(descriptionFilter, nameFilter));
        int appr = chooser.showSaveDialog(parent);
        return selectedFileOrNull(appr);
    }

    public static File showSaveDirectoryDialog(Component parent, String dialogTitle, String dir)
    {
        configureChooser(dialogTitle, dir, 1, null);
        int appr = chooser.showSaveDialog(parent);
        return selectedFileOrNull(appr);
    }

    public static File showOpenDirectoryDialog(Component parent, String dialogTitle, String dir)
    {
        configureChooser(dialogTitle, dir, 1, null);
        int appr = chooser.showOpenDialog(parent);
        return selectedFileOrNull(appr);
    }

    public static String getPathSeparator()
    {
        return File.separator;
    }

    public static String getFileFilterDescription()
    {
        // Needs the chooser to exist, so call it only after a dialog has been shown. With no
        // filter set, the result is the string "null".
        return String.valueOf(chooser.getFileFilter());
    }

}
