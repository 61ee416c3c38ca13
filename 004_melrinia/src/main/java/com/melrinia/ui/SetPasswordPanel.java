package com.melrinia.ui;

public class SetPasswordPanel extends javax.swing.JPanel {
}
