package com.melrinia.ui;

public class PasswordChangePanel extends javax.swing.JPanel {
}
