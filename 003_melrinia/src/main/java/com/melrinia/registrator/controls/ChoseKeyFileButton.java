/*
 * Picks the path of a key container file, accepting either a file or a folder, and writes it into
 * the inherited FileName field.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.util.FileChooserUtil;

import java.awt.event.ActionEvent;
import java.io.File;

public class ChoseKeyFileButton extends ChoseFileButton {
    private final static String DEFAULT_KEY_FILE = "keys.dat"; //имя ключевого контейнера по умолчанию
    
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        Scenario scenario = Scenario.getInstance();
        String title     = scenario.getLocalizedString("choose_both");
        String filterStr = scenario.getLocalizedString("dat_filter");
        // The dialog filters on the dat extension and proposes keys.dat as the default name.
        File file = FileChooserUtil.showCustomFileDialog(WizardFrame.getFrame(), title, null, "dat", filterStr, false, DEFAULT_KEY_FILE);
        // Cancelling leaves the field unchanged, unlike the base class, which empties it.
        if (file != null) {
            FormField formField = (FormField)this.getOwner().getControl(this.getControlNames()[0]);
            String path = file.getAbsolutePath();
            // For a folder, the default file name is appended, with a separator added only when
            // missing. For example, "/data/keys" becomes "/data/keys/keys.dat" where the separator
            // is "/".
            if (file.isDirectory()) {
                if (!path.endsWith(File.separator))
                    path += File.separator;
                formField.setValue(path + DEFAULT_KEY_FILE);
            } else {
                formField.setValue(path);
            }
        }
    }
}
