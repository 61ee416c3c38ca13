/*
 * Pairs each checkbox state with the classpath image file that is embedded when images are loaded,
 * and the key used when the image is referenced by name.
 */
package com.melrinia.ibank.export.components.bifitcheckbox;

enum CheckboxImage {
    CHECKBOX_CHECKED("melrinia_checkbox_checked.png", "melrinia_checkbox_checked"),
    CHECKBOX_UNCHECKED("melrinia_checkbox.png", "melrinia_checkbox");

    String fileName; String imageKey;

    CheckboxImage(String fileName, String imageKey) {
        this.fileName = fileName;
        this.imageKey = imageKey;
    }
}
