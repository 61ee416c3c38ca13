/*
 * Swing panel where the user picks a key store, either a file on disk or a hardware token, then a
 * key alias and a password. A MelriniaSignerSession is needed before any store is listed or
 * loaded, and storageMode ("file" or "mskey") decides which KeystoreType every lookup uses.
 * Changing the store type, choosing a store or editing its path all end in loadKeystore.
 * loadKeystore locks the controls, points the session at the store, asks for a login if needed,
 * fills the alias combo and unlocks the controls again. Callers then read the path, alias and
 * password through the getters.
 */
package com.melrinia.ui;

import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Панель выбора ключа.
 * <p>
 *      Хранилище: [ ]  Выбрать
 *      Ключ:      [ ]
 *      Пароль:    [ ]
 * </p>
 */
public class KeySelectionPanel extends JPanel {
  // Элементы интерфейса
  private JComboBox keyCombo, typeCombo;
  /**
   * loginField is display-only and filled through setLoginText. passwordField is declared as a
   * JTextField but holds a JPasswordField, so its text is read with getText.
   */
  private JTextField keystoreField, passwordField, loginField;
  /**
   * Its enabled state is switched together with the other controls by setControlsEnabled.
   */
  JButton chooseButton;

  /**
   * Holds either "file" or "mskey"; isKeystoreAvailable, chooseKeystore and loadKeystore all
   * branch on it.
   */
  private String storageMode;
  /**
   * Null until setSession is called; the listing and loading methods catch the resulting failures
   * and show error dialogs.
   */
  private MelriniaSignerSession session;
  /**
   * Loaded once for all instances and supplies every label and error text shown by the panel.
   */
  private static ResourceBundle messages = BundleLoader.loadBundle(FocusOwner.class, "rc/KeyChoicePanel");

  // -- Constructors

  public KeySelectionPanel() {
    super();

    // Must agree with typeCombo's initial index 0, so onStorageChanged sees no change until the
    // user picks the token entry.
    storageMode = "file";

    // Используем GridBagLayout
    setLayout(new GridBagLayout());
    // gbc lays out the help and login rows; every later row uses the separate c2 constraints.
    GridBagConstraints gbc = new GridBagConstraints();

    // Текст подсказки
    String helpText = messages.getString("helpChangePassText");
    JLabel helpLbl = new JLabel();
    helpLbl.setText(helpText);

    // REMAINDER gives the help text a row of its own, with extra space above and below it.
    gbc.insets = new Insets(12, 5, 15, 5);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    add(helpLbl, gbc);

    // Имя пользователя
    JLabel loginLbl = new JLabel(messages.getString("yourLogin"));
    gbc.insets = new Insets(0, 5, 5, 5);
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = 1;
    add(loginLbl, gbc);

    loginField = new CommandTextField();
    loginField.setColumns(33);
    loginField.setEditable(false);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 2;
    add(loginField, gbc);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    // An empty label with REMAINDER closes each row; the same pattern follows every row below.
    add(new JLabel(), gbc);

    // Тип хранилища
    JLabel typeLabel = new JLabel(messages.getString("keystoreType"));
    GridBagConstraints c2 = new GridBagConstraints();
    c2.anchor = GridBagConstraints.EAST;
    c2.insets = new Insets(4, 10, 4, 0);
    add(typeLabel, c2);

    // Index 0 is the disk key and index 1 the USB token; onStorageChanged maps them to "file" and
    // "mskey", so this order matters.
    typeCombo = new JComboBox(new String[] {
      messages.getString("keyOnDisk"),
      messages.getString("usbToken")
    });
    // An empty prototype keeps the combo's preferred width from following its item texts;
    // HORIZONTAL fill widens it instead.
    typeCombo.setPrototypeDisplayValue("");
    typeCombo.setEditable(false);
    typeCombo.setEnabled(true);
    typeCombo.setSelectedIndex(0);
    typeCombo.addActionListener(new ActionDelegate2(this));
    c2.anchor = GridBagConstraints.WEST;
    c2.fill = GridBagConstraints.HORIZONTAL;
    c2.gridwidth = 2;
    c2.insets = new Insets(4, 6, 4, 5);
    add(typeCombo, c2);
    c2.gridwidth = GridBagConstraints.REMAINDER;
    add(new JLabel(), c2);

    // Текстовое поле для ввода имени хранилища
    JLabel storageLabel = new JLabel(messages.getString("keyStore"));
    // c2 is shared by all later rows, so each row resets gridwidth, weightx, fill, anchor and
    // insets; any setting a row leaves out carries over from the row before.
    c2.gridwidth = 1;
    c2.weightx = 0;
    c2.fill = GridBagConstraints.NONE;
    c2.anchor = GridBagConstraints.EAST;
    c2.insets = new Insets(4, 4, 6, 0);
    add(storageLabel, c2);

    keystoreField = new CommandTextField();
    keystoreField.setColumns(18);
    c2.weightx = 1;
    c2.fill = GridBagConstraints.HORIZONTAL;
    c2.insets = new Insets(4, 6, 6, 4);
    c2.anchor = GridBagConstraints.CENTER;
    // Pressing Enter in the field fires the action event that KeystoreFieldListener receives.
    keystoreField.addActionListener(new KeystoreFieldListener(this));
    add(keystoreField, c2);

    // Кнока выбора хранилища
    chooseButton = new JButton(messages.getString("choose"));
    c2.anchor = GridBagConstraints.WEST;
    c2.insets = new Insets(2, 0, 2, 4);
    c2.weightx = 0;
    chooseButton.addActionListener(new RefreshAction(this));
    // Fixed preferred size, so the button does not resize with its label text.
    chooseButton.setPreferredSize(new Dimension(70, 25));
    add(chooseButton, c2);

    c2.gridwidth = GridBagConstraints.REMAINDER;
    // weightx 1 on the filler lets the empty cell take the spare width at the end of the row.
    c2.weightx = 1;
    add(new JLabel(), c2);

    // Текстовое поле и комбо для выбора ключа
    JLabel keyLabel = new JLabel(messages.getString("key"));
    c2.gridwidth = 1;
    c2.weightx = 0;
    c2.fill = GridBagConstraints.NONE;
    c2.anchor = GridBagConstraints.EAST;
    c2.insets = new Insets(0, 4, 6, 0);
    add(keyLabel, c2);

    keyCombo = new JComboBox();
    // Same prototype setting as typeCombo, so long aliases do not decide the combo's width.
    keyCombo.setPrototypeDisplayValue("");
    keyCombo.addActionListener(new RefreshListener(this));
    c2.fill = GridBagConstraints.HORIZONTAL;
    c2.anchor = GridBagConstraints.WEST;
    c2.gridwidth = 2;
    c2.insets = new Insets(0, 6, 6, 5);
    add(keyCombo, c2);
    c2.gridwidth = GridBagConstraints.REMAINDER;
    c2.weightx = 1;
    add(new JLabel(), c2);

    // Текстовое поле для ввода пароля согласно подсказке
    JLabel passLabel = new JLabel(messages.getString("pass"));
    c2.gridwidth = 1;
    c2.weightx = 0;
    c2.fill = GridBagConstraints.NONE;
    c2.anchor = GridBagConstraints.EAST;
    c2.insets = new Insets(0, 4, 6, 0);
    add(passLabel, c2);

    passwordField = new JPasswordField(15);
    c2.fill = GridBagConstraints.HORIZONTAL;
    c2.gridwidth = 2;
    c2.insets = new Insets(0, 6, 6, 4);
    add(passwordField, c2);
    c2.gridwidth = GridBagConstraints.REMAINDER;
    c2.weightx = 1;
    add(new JLabel(), c2);

    // Слабая распорка
    c2.weighty = 1;
    // weighty 1 on this last filler takes all spare height, keeping the rows packed at the top.
    add(new JLabel(), c2);

    // Registers DialogFocusAdapter for this panel's component events.
    addComponentListener(new DialogFocusAdapter(this));
  }

  /** Выбор типа хранилища: пользователь переключил тип хранилища - изменились элементы ввода */
  final void onStorageChanged() {
    String mode = (typeCombo.getSelectedIndex() == 0) ? "file" : "mskey";
    // Nothing happens when the mode is unchanged, so reselecting the current type keeps the path,
    // keys and password.
    if (!storageMode.equals(mode)) {
      String key = "";
      if ("mskey".equals(mode)) {
        // An empty list here also covers listing errors, after listHardwareKeystores has shown its
        // message. For example, tokens B and A give the sorted list A, B, so key becomes "A".
        List<String> l = listHardwareKeystores();

        // Take the first available keystore
        if (!l.isEmpty())
          key = l.get(0);
        else
          setControlsEnabled(true);
      }

      // Запомнить режим
      storageMode = mode;

      // Установить путь/значение
      keystoreField.setText(key);
      // storageMode is already updated at this point, which matters because isKeystoreAvailable
      // and loadKeystore both branch on it.
      keystoreField.requestFocus();

      // Очистить ключи и пароль
      keyCombo.removeAllItems();
      clearPassword();
      // An empty key skips loading. In token mode the availability check lists the devices a
      // second time.
      if (key.length() != 0 && isKeystoreAvailable(key))
        loadKeystore(key);
    }
  }

  /**
   * @return Список имен аппаратных хранилищ, доступных в ядре
   */
  private List<String> listHardwareKeystores() {
    try {
      // Returns the ids of HW_DEVICE stores in ascending order.
      return session.listKeystores(KeystoreType.HW_DEVICE).stream()
        .map(KeystoreInfo::getId)
        .sorted()
        .collect(Collectors.toList());
    } catch (Exception e) {
      // Any failure, including a session that was never set, prints the trace, shows
      // tokenListError and returns an empty list, so callers treat it as "no tokens".
      e.printStackTrace();

      JOptionPane.showMessageDialog(
        this, messages.getString("tokenListError"), messages.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);

      return new ArrayList<>();
    }
  }

  /**
   * Проверяет доступность хранилища
   *
   * @param key Имя / путь к хранилищу
   * @return <code>true<code/> или <code>false<code/> <br>
   */
  private boolean isKeystoreAvailable(String key) {
    boolean r;
    // In file mode the path must exist and be a regular file; a directory fails.
    if ("file".equals(storageMode)) {
      File file = new File(key);
      r = file.exists() && file.isFile();
    }
    else {
      // In token mode the id must appear in a freshly fetched device list.
      List<String> l = listHardwareKeystores();
      r = l.contains(key);
    }

    // A missing store unlocks the controls and returns false without any message.
    if (!r)
      setControlsEnabled(true);

    return r;
  }

  /** @param enabled Блокирует / разблокирует содержимое диалога, меняет курсор */
  private void setControlsEnabled(boolean enabled) {
    // Shows the wait cursor while the controls are locked.
    setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR));

    typeCombo.setEnabled(enabled);
    // The text fields are made read-only rather than disabled; loginField is left as it is.
    keystoreField.setEditable(enabled);
    chooseButton.setEnabled(enabled);
    keyCombo.setEnabled(enabled);
    passwordField.setEditable(enabled);
  }

  /** Выбор хранилища ключа вызывает дочернюю форму */
  public void chooseKeystore() {
    // Stays null when the user cancels either dialog, and then nothing is reloaded.
    String key = null;
    if ("file".equals(storageMode)) {
      // Вызов диалога выбора хранилища на диске (обычный файл)
      JFrame frame = new JFrame();
      BundleLoader.applyIcon(frame);
      // getLocationOnScreen needs the panel to be showing on screen.
      frame.setLocation(getLocationOnScreen());
      FileDialog fileDialog = new FileDialog(frame, messages.getString("keyStoreChooser"), FileDialog.LOAD);
      fileDialog.setLocation(0, 0);
      // FileDialog is modal by default, so the code continues only after the user closes it.
      fileDialog.setVisible(true);
      // getFile returns null on cancel; otherwise the path is the directory string followed by the
      // file name.
      if (fileDialog.getFile() != null)
        key = fileDialog.getDirectory() + fileDialog.getFile();
    }
    else {
      // Вызов диалога выбора аппаратного хранилища
      Container container = getTopLevelAncestor();

      TokenSelectDialog dialog;
      // A Frame ancestor uses the Frame constructor; any other ancestor is cast to Dialog.
      if (container instanceof Frame)
        dialog = new TokenSelectDialog((Frame) container, session);
      else
        dialog = new TokenSelectDialog((Dialog) container, session);

      dialog.setVisible(true);

      // Если дочерняя форма на выходе возвращает строковое значение - имя хранилища
      // Это не пустое значение - юзер нажал кнопку выбора
      key = dialog.getSelectedId();
    }

    // Если хранилище выбрано, обновить список ключей
    if (key != null) {
      // Clears the keys and password like onStorageChanged, but loads without an availability
      // check.
      keystoreField.setText(key);
      keyCombo.removeAllItems();
      clearPassword();
      loadKeystore(key);
    }
  }

  /** Вызывается после редактирования текста в поле ввода пути к хранилищу */
  final void onKeystoreTextChanged() {
    // Unlike chooseKeystore, the password is kept, and any text, even an empty one, goes straight
    // to loadKeystore, which reports errors through its own dialog.
    keyCombo.removeAllItems();
    loadKeystore(keystoreField.getText());
    repaint();
  }

  // -- Implementation

  public void loadKeystore(String key) {
    // Блокировать интерфейс перед тем,
    // как загрузить список ключей из ядра
    setControlsEnabled(false);
    try {
      // Drops the session's previous store before the new one is set.
      session.forgetKeystore();

      // Требуется ли вход в хранилище
      if (session.setKeystore(
          storageMode.equals("file") ? KeystoreType.FILE_KEY_STORE : KeystoreType.HW_DEVICE, key).isLoginRequired()) {
        // Предложить выполнить вход
        try {
          // A failed or declined login unlocks the panel, shows the exception's message and
          // returns; the alias combo stays empty.
          ClosableDialog.verifyLogin(this, session, key);
        } catch (Exception e) {
          // Ошибка работы с ядром
          setControlsEnabled(true);
          JOptionPane.showMessageDialog(
            this, e.getLocalizedMessage(), messages.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
          return;
        }
      }

      // Append keys to combobox
      List<String> list = session.listKeys().stream()
        .map(KeyInfo::getAlias)
        .sorted()
        .collect(Collectors.toList());

      // Aliases are added in ascending order; for example, "sign" and "auth" show as auth, sign,
      // with auth preselected.
      for (String key2 : list)
        keyCombo.addItem(key2);

      // Preselect first item
      if (list.size() > 0)
        keyCombo.setSelectedItem(list.get(0));

      // Разблокировать интерфейс dlg
      setControlsEnabled(true);

      // Выделение первого поля
      this.keystoreField.requestFocus();
    } catch (Exception e) {
      // Ошибка вызова функции ядра
      e.printStackTrace();
      // Every failure path unlocks the controls, so the panel never stays on the wait cursor.
      TickerLog.error(e);
      setControlsEnabled(true);
      JOptionPane.showMessageDialog(
        this, messages.getString("keystoreReadError"), messages.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
    }
  }

  /** Возвращает путь к хранилищу в поле ввода */
  public String getKeystorePath() {
    return keystoreField.getText();
  }

  /** Возвращает выбранное в комбобоксе значение псевдонима */
  public String getSelectedKey() {
    // Returns null while the combo is empty.
    return (String) keyCombo.getSelectedItem();
  }

  /** Возвращает пароль из поля ввода */
  public String getPassword() {
    return passwordField.getText();
  }

  /**
   * Returns "file" or "mskey".
   */
  public String getStorageMode() {
    return storageMode;
  }

  /** Проверяет длину пароля */
  public boolean isPasswordValid() {
    // At least 6 characters are required; for example "abc12" (5) shows incorrectPassword and
    // returns false, while "abc123" passes.
    int passwordLength = passwordField.getText().length();
    if (passwordLength < 6) {
      JOptionPane.showMessageDialog(
        this, messages.getString("incorrectPassword"), messages.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);

      return false;
    }

    return true;
  }

  /**
   * Добавляет реагирующий на нажатие Enter
   * обработчик события к полю ввода пароля
   *
   * @param listener Слушатель
   */
  public void addPasswordListener(ActionListener listener) {
    // A JTextField fires its action listeners when Enter is pressed.
    passwordField.addActionListener(listener);
  }

  public void setLoginText(String loginText) {
    loginField.setText(loginText);
  }

  public void clearPassword() {
    passwordField.setText("");
  }

  public void reset() {
    // Leaves the password, storage mode and type selection as they are.
    keyCombo.removeAllItems();
    keystoreField.setText("");
  }

  public void setSession(MelriniaSignerSession session) {
    // Must be called before any store is listed, chosen or loaded.
    this.session = session;
  }
}
