package com.melrinia.ui;

public class FileChooserDialog extends javax.swing.JDialog {
}
