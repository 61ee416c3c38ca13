package com.melrinia.ui;

public class MessageDialog extends javax.swing.JDialog {
}
