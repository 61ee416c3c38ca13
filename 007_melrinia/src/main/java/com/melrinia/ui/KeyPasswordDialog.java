package com.melrinia.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Диалог для ввода пароля пользователя на ключ ЭП.
 *
 */
public class KeyPasswordDialog extends JDialog {

    /**
     * Поле для хранения пароля пользователя на доступ к ключу ЭП
     */
    String password = null;

    /**
     * Конструктор.
     *
     * @param parent объект родительского фрейма (может быть null)
     * @param title заголовок диалога
     */
    public KeyPasswordDialog(JFrame parent, String title) {
        super(parent);
        initDialog(title);
    }

    /**
     * Общая логика инициализации диалога.
     *
     * @param title заголовок диалога
     */
    private void initDialog(String title) {
        // The dialog is modal, so the constructor blocks until it is closed; password stays null
        // unless the OK listener sets it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(true);
        setResizable(false);
        buildPanels();
        setTitle(title);
        pack();
        //позиционирование по центру экрана
        setLocationRelativeTo(null);
    }

    /**
     * Создание панели команд и заголовка диалогового окна.
     */
    private void buildPanels() {
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        // Fixed size keeps the label, field and buttons in a predictable layout because the dialog
        // cannot be resized.
        mainPanel.setPreferredSize(new Dimension(300, 90));

        JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
        contentPanel.add(new JLabel("Введите пароль на ключ ЭП:"), BorderLayout.NORTH);

        final JPasswordField passwdFld = new JPasswordField();
        contentPanel.add(passwdFld, BorderLayout.CENTER);
        mainPanel.add(contentPanel, BorderLayout.NORTH);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 5));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new PasswordOkListener(this, passwdFld));
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton("Отмена");
        cancelButton.addActionListener(new DisposeListener(this));
        buttonPanel.add(cancelButton);
        mainPanel.add(buttonPanel);
        getContentPane().add(mainPanel);
    }

    /**
     * Получение пароля ключа ЭП
     *
     * @return пароль доступа к ключу ЭП
     */
    public String getPassword() {
        return password;
    }
}
