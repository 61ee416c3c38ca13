package com.melrinia.ui;

public class ClosableDialog extends javax.swing.JDialog {
}
