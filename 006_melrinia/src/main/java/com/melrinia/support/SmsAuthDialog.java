/*
 * Modal dialog that collects a one-time password or a card serial number, optionally along with a
 * recipients selection, and leaves the result in an OtpRequest that the caller reads after the
 * dialog hides. Showing the dialog first asks the server which OTP types are enabled and refills
 * the method list; if none come back, the dialog is not shown. actionPerformed validates input
 * from the connect button, the password field or the serial fields, builds the request and hides
 * the dialog. Cancel goes through closeDialog, which drops the request and may lock the session.
 * Other action sources start an SMS send thread.
 */
package com.melrinia.support;

import com.melrinia.util.XmlElement;

import com.melrinia.awtx.MessageDialog;
import com.melrinia.awtx.Theme;
import com.melrinia.document.DefaultContent;
import com.melrinia.harver.core.ClientSettings;
import com.melrinia.harver.core.SessionHolder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

/**
 * Класс диалогового окна отправки документов
 * посредством канала SMS.
 */

public class SmsAuthDialog extends JDialog implements ActionListener {
    /**
     * Поле для ввода OTP.
     */
    JPasswordField passwordField;
    /**
     * Локализованные строки диалогового окна
     */
    static LocalizedStrings strings = LocalizedStrings.getInstance();

    /**
     * запрос аутентификации пользователя
     */
    OtpRequest request;

    /**
     * выбор типа OTP
     */
    JComboBox methodCombo;

    /**
     * выбор языка
     */
    JComboBox languageCombo;

    /**
     * использовать транслитерацию для кириллицы
     */
    JCheckBox translitCheckBox;

    /**
     * панель с данными OTP
     */
    JPanel otpPanel;
    /**
     * Holds the OTP panel, the serial panel and the message label side by side; createOtpPanel
     * adds components into it directly.
     */
    private JPanel centerPanel;

    /**
     * метка сообщений
     */
    JLabel messageLabel;

    /**
     * метка описания для языка
     */
    JLabel languageLabel;

    /**
     * пустая метка-разделитель
     */
    JLabel spacerLabel;

    /**
     * поля ввода серийного номера
     */
    private DigitFilter serialFields[];

    /**
     * панель для ввода дополнительной аутентификационной информации
     */
    JPanel serialPanel;

    /**
     * метка рисунка с логотипом Vasco
     */
    JLabel vascoIcon;

    /**
     * метка рисунка Active
     */
    JLabel activeIcon;

    /**
     * подтвердить введённые параметры
     */
    JButton connectButton;

    /**
     * отменить операцию
     */
    JButton cancelButton;

    /**
     * True only when no recipients panel was passed in; closeDialog locks the session only in that
     * case.
     */
    private boolean ownsConnection = true;

    /**
     * панель выбора получателей, если управление выбором находится в этом диалоге
     */
    JPanel recipientsPanel;

    /**
     * идентификатор, передаваемый в запросе доступных типов OTP (CLIENTS_ID)
     */
    private String clientsId = "";

    /**
     * Id участника
     */
    Long clientId;

    /**
     * Кнопка для запуска отправки простых SMS
     */
    JButton sendSmsButton;

    /**
     * Chooses whether buildConfirmRequest wraps the otc nodes in one org node per map key.
     */
    private boolean organizationMode;
    String language;

    /**
     * Maps an organization key to a map from recipient id (Long) to its DefaultContent; it must be
     * set before buildConfirmRequest runs.
     */
    private Map recipientsByOrg;

    /**
     * The dialog's package turned into a resource path, for example com.melrinia.support becomes
     * com/melrinia/support; the icon paths are built from it.
     */
    private static String resourcePackage =
        SmsAuthDialog.class.getName().substring(0, SmsAuthDialog.class.getName().lastIndexOf(".")).replace(".", "/");

    /**
     * конструктор диалогового окна
     *
     * @param owner родительское окно
     * @param rp    панель выбора получателей (может быть null)
     * @param title заголовок окна; если null, берётся из ресурсов
     * @param clientSessionId значение CLIENTS_ID для запроса типов OTP
     */
    public SmsAuthDialog(JFrame owner, RecipientsPanel rp, String title, String clientSessionId) {
        // Modal, so a caller's setVisible(true) blocks until the dialog is hidden again.
        super(owner, true);
        clientsId = clientSessionId;
        // Must run before any strings lookup, including the title and the labels built below.
        loadResources();
        if (title == null) {
            setTitle(strings.getString("title"));
        } else {
            setTitle(title);
        }
        setLayout(new BorderLayout());
        // Passing a recipients panel hands control of the connection lock to the caller and makes
        // a selection mandatory on submit.
        if (rp != null) {
            ownsConnection = false;
            add(rp, BorderLayout.NORTH);
            recipientsPanel = rp;
            recipientsPanel.addPropertyChangeListener(new DialogPropertyListener(this));
        }
        // Created before createOtpPanel because that method adds the serial panel and the message
        // label into centerPanel.
        centerPanel = new JPanel(new FlowLayout());
        centerPanel.add(createOtpPanel());

        add(centerPanel, BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);

        setBackground(Theme.getInstance().getBackgroundColor());

        setResizable(false);

        pack();

        addWindowListener(new WindowCloseListener2(this));
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    /*
     * создание панели кнопок
     */
    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        PanelBorder border = new PanelBorder();
        border.setSides(SwingConstants.TOP);
        buttonPanel.setBorder(border);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        connectButton = new JButton(strings.getString("connect"));
        connectButton.setFont(connectButton.getFont().deriveFont(Font.PLAIN));
        cancelButton = new JButton(strings.getString("cancel"));
        cancelButton.setFont(cancelButton.getFont().deriveFont(Font.PLAIN));

        connectButton.addActionListener(this);
        cancelButton.addActionListener(this);

        buttonPanel.add(connectButton);
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }

    /**
     * Возвращает код выбранного типа аутентификации.
     * Коды: G - Google Authenticator, T - OTP, S - SMS;
     * в зависимости от выбора в <code>methodCombo</code>
     *
     * @return код выбранного типа аутентификации
     * @see #methodCombo
     */
    final String selectedMethodCode() {
        // Compares the displayed, localized text of the selection with the localized method names.
        // Anything that matches neither the SMS nor the OTP name, including no selection, yields
        // "G".
        if (strings.getString("method.sms").equals(methodCombo.getSelectedItem())) {
            return "S";
        }
        if (strings.getString("method.otp").equals(methodCombo.getSelectedItem())) {
            return "T";
        }
        return "G";
    }

    /**
     * Закрытие диалогового окна:
     * сброс запроса аутентификации пользователя,
     * скрытие диалогового окна,
     * блокировка соединения (если нет офлайн-транспорта и окно управляет соединением)
     * и освобождение системных ресурсов, занимаемых данным окном.
     *
     * @see #request
     * @see #dispose()
     */
    final void closeDialog() {
        // Cleared first, so getRequest reports no result after a cancel or a close.
        request = null;
        setVisible(false);
        // The lock is applied only when a session exists, no offline transport is registered and
        // this dialog owns the connection.
        if (SessionHolder.getInstance().getSession() != null) { // if offline transport - do not connect
            if (ServerConnection.getInstance().getTransport("com.melrinia.harver.core.OfflineIBTPTransport") == null) {
                // block connection
                if (ownsConnection) {
                    SessionHolder.getInstance().setLocked(true);
                }
            }
        }
        dispose();
    }

    /**
     * Получение запроса аутентификации пользователя.
     *
     * @return запрос аутентификации пользователя
     */
    public OtpRequest getRequest() {
        return request;
    }

    /**
     * Загрузить ресурсы SmsAuthDialog_<lang>.properties для текущего языка интерфейса
     */
    static void loadResources() {
        String lang = SessionHolder.getInstance().getLocaleName();
        // For example, a locale name of ru_RU loads rc/SmsAuthDialog_ru_RU.properties.
        strings.loadBundle(SmsAuthResources.class, "pd", "rc/SmsAuthDialog_" + lang + ".properties");
    }

    /**
     * Обработчик действий кнопок и полей ввода.
     *
     * @param e событие (для которого вызван этот обработчик)
     */

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Each message below builds its Locale from the first two characters and from everything
        // after the fourth character of this name, for example ru_RU gives ("ru", "RU").
        String lang = SessionHolder.getInstance().getLocaleName();

        // Pressing Enter in the password field or in any serial field submits the same way as the
        // connect button.
        if (src == connectButton || src == passwordField || Arrays.asList(serialFields).contains(src)) {
            char[] password = getPassword();
            // In the serial step only the serial is checked, and the password is not validated.
            if (serialPanel.isVisible()) {
                if (getSerial().length() == 0) {
                    MessageDialog.showMessageDialog(this,
                        strings.getString("messDialogTitle"),
                        strings.getString("emptySerial"),
                        2,
                        new Locale(lang.substring(0, 2), lang.substring(3)));
                    return;
                }
            } else {
                if (password == null || password.length == 0) {
                    MessageDialog.showMessageDialog(this,
                        strings.getString("messDialogTitle"),
                        strings.getString("emptyPassword"),
                        2,
                        new Locale(lang.substring(0, 2), lang.substring(3)));
                    return;
                }
                for (int i = 0; i < password.length; i++) {
                    if (password[i] == ' ') {
                        MessageDialog.showMessageDialog(this,
                            strings.getString("messDialogTitle"),
                            strings.getString("spacePassword" + selectedMethodCode()),
                            2,
                            new Locale(lang.substring(0, 2), lang.substring(3)));
                        return;
                    }
                }
            }
            // When a recipients panel is present, at least one selected id is required; the
            // message key depends on whether the panel is a DocumentsPanel.
            if (recipientsPanel != null && ((RecipientsPanel) recipientsPanel).getSelectedIds().isEmpty()) {
                MessageDialog.showMessageDialog(this,
                    strings.getString("error"),
                    strings.getString(
                        recipientsPanel instanceof DocumentsPanel ?
                        "noRecipients" : "notDocuments"),
                    2,
                    new Locale(lang.substring(0, 2), lang.substring(3)));
                return;
            }
            // The summary is the empty string when there is no recipients panel.
            request =
            new OtpRequest(
                selectedMethodCode(),
                password,
                getSerial(),
                recipientsPanel != null ? ((RecipientsPanel) recipientsPanel).getSummary() : ""
            );
            // Resets the dialog to the password step so that the next showing starts clean.
            clearSerialFields();
            otpPanel.setVisible(true);
            cancelButton.setVisible(true);
            serialPanel.setVisible(false);
            activeIcon.setVisible(false);
            vascoIcon.setVisible(false);
            messageLabel.setVisible(false);
            if (recipientsPanel != null) {
                recipientsPanel.setVisible(true);
            }
            passwordField.requestFocus();
            // Hiding the dialog releases the caller blocked in setVisible(true), which then reads
            // getRequest; passing false skips the server query in the override below.
            setVisible(false);
        } else if (src == cancelButton) {
            closeDialog();
        } else if (recipientsPanel != null && ((RecipientsPanel) recipientsPanel).getSelectedIds().isEmpty()) {
                MessageDialog.showMessageDialog(this,
                    strings.getString("error"),
                    strings.getString(
                        recipientsPanel instanceof DocumentsPanel ?
                        "noRecipients" : "notDocuments"),
                    2,
                    new Locale(lang.substring(0, 2), lang.substring(3)));
          return;
        }  else {
            // Reached for the remaining sources, such as the send SMS button, which is registered
            // with this listener.
            new SendSmsThread(this, lang).start();
        }
    }

    /*
     * формирование узла objectsToConfirm по выбранным получателям;
     * в режиме организаций узлы otc группируются по узлам org
     */
    final XmlElement buildConfirmRequest() {
        // The selected ids are copied into a set for the membership checks in addOtcNodes.
        Set<Long> recIds = new HashSet<Long>(((RecipientsPanel) recipientsPanel).getSelectedIds());
        XmlElement result = new XmlElement("objectsToConfirm");
        // The iteration order of recipientsByOrg sets the order of the XML nodes.
        for (Iterator i = recipientsByOrg.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (organizationMode) {
                XmlElement org = new XmlElement("org");
                org.setAttribute("id", e.getKey());
                addOtcNodes(org, (Map) e.getValue(), recIds);
                result.addChild(org);
            } else {
                addOtcNodes(result, (Map) e.getValue(), recIds);
            }
        }
        return result;
    }

    private void addOtcNodes(XmlElement parent, Map otcsByRec, Set<Long> recIds) {
        for (Iterator i = otcsByRec.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            long recId = (Long) e.getKey();
            // Recipients that are not selected are skipped, so an organization with none selected
            // still gets an empty org node.
            if (!recIds.contains(recId))
                continue;
            XmlElement otc = new XmlElement("otc");
            otc.setAttribute("id", recId);
            otc.setAttribute("version", computeVersion((DefaultContent) e.getValue()));
            parent.addChild(otc);
        }
    }

    private int computeVersion(DefaultContent doc) {
        String type = "ref/trusted_recipients";
        String mimeType = doc.getValue("Content-Type");
        // When Content-Type equals ref/trusted_recipients, the version is read from the field
        // named 10, otherwise from V. A non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(
            doc.getValue(
                (type.equals(mimeType) ? "10" : "V")
            )
        );
    }

    /**
     * Получение содержимого поля для ввода OTP.
     *
     * @return OTP
     * @see #passwordField
     */
    final char[] getPassword() {
        return passwordField.getPassword();
    }

    /*
     * создание панели для ввода аутентификационной информации
     */
    private JPanel createOtpPanel() {
        otpPanel = new JPanel();
        GridBagLayout bag = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        otpPanel.setLayout(bag);
        cons.insets = new Insets(2, 5, 2, 5);

        JLabel methodLabel = new FormLabel(strings.getString("method.label"));
        methodLabel.setFont(methodLabel.getFont().deriveFont(Font.PLAIN));

        // Each row uses the same pattern: a label with gridwidth 1 anchored east, then a component
        // with REMAINDER that ends the row.
        cons.gridwidth = 1;
        cons.anchor = GridBagConstraints.EAST;
        bag.setConstraints(methodLabel, cons);
        otpPanel.add(methodLabel);

        methodCombo = new JComboBox(new String[] {
            strings.getString("method.googleauth"),
            strings.getString("method.otp"),
            strings.getString("method.sms")
        });

        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.anchor = GridBagConstraints.WEST;
        cons.weightx = 1.0;
        cons.fill = GridBagConstraints.HORIZONTAL;
        otpPanel.add(methodCombo, cons);

        languageLabel = new FormLabel(strings.getString("lang.label"), SwingConstants.RIGHT);
        languageLabel.setFont(languageLabel.getFont().deriveFont(Font.PLAIN));

        cons.gridwidth = 1;
        cons.anchor = GridBagConstraints.EAST;
        bag.setConstraints(languageLabel, cons);
        otpPanel.add(languageLabel);

        languageCombo = new JComboBox(new String[] {
            strings.getString("lang.ru"),
            strings.getString("lang.ua")
        });
        // Index 1 pre-selects the second entry, the one from lang.ua.
        languageCombo.setSelectedIndex(1);

        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.anchor = GridBagConstraints.WEST;
        cons.fill = GridBagConstraints.NONE;
        otpPanel.add(languageCombo, cons);

        // Fills the label column so that the checkbox lines up with the combos.
        spacerLabel = new JLabel();
        otpPanel.add(spacerLabel);

        translitCheckBox = new JCheckBox(strings.getString("useTranslit"));
        translitCheckBox.setSelected(true);
        // The checkbox is disabled when transliteration is forced. Checking this may send a server
        // request while the dialog is being built.
        translitCheckBox.setEnabled(!isTransliterateAlways());
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.anchor = GridBagConstraints.WEST;
        cons.fill = GridBagConstraints.NONE;
        otpPanel.add(translitCheckBox, cons);

        sendSmsButton = new JButton(strings.getString("send.sms"));
        // Visible only if the current selection is the localized SMS name.
        sendSmsButton.setVisible(strings.getString("method.sms").equals(methodCombo.getSelectedItem()));
        sendSmsButton.addActionListener(this);
        cons.gridx = 0;
        cons.fill = GridBagConstraints.NONE;
        cons.anchor = GridBagConstraints.EAST;
        bag.setConstraints(sendSmsButton, cons);
        otpPanel.add(sendSmsButton);

        methodCombo.addActionListener(new MethodChangeListener(this));

        JLabel passwordLabel = new FormLabel(strings.getString("enterPassword"));
        passwordLabel.setFont(passwordLabel.getFont().deriveFont(Font.PLAIN));

        cons.gridwidth = 1;
        // Going back to RELATIVE places the password label after the previous component instead of
        // in column 0.
        cons.gridx = GridBagConstraints.RELATIVE;
        cons.fill = GridBagConstraints.HORIZONTAL;
        bag.setConstraints(passwordLabel, cons);
        otpPanel.add(passwordLabel);

        passwordField = new JPasswordField();
        passwordField.setColumns(15);
        // An echo char of 0 shows the typed characters instead of masking them.
        passwordField.setEchoChar((char) 0);
        passwordField.addActionListener(this);
        passwordField.requestFocus();

        cons.anchor = GridBagConstraints.WEST;
        cons.weightx = 1.0;

        bag.setConstraints(passwordField, cons);
        otpPanel.add(passwordField);

        serialPanel = new JPanel();
        GridBagLayout serialBag = new GridBagLayout();
        GridBagConstraints serialCons = new GridBagConstraints();
        serialPanel.setLayout(serialBag);
        serialCons.insets = new Insets(2, 5, 2, 5);

        JLabel serialLabel = new FormLabel(strings.getString("serial.label"));
        serialLabel.setFont(serialLabel.getFont().deriveFont(Font.PLAIN));

        serialCons.gridwidth = 1;
        serialBag.setConstraints(serialLabel, serialCons);
        serialPanel.add(serialLabel);

        serialCons.gridwidth = GridBagConstraints.REMAINDER;
        serialCons.anchor = GridBagConstraints.CENTER;
        serialCons.weightx = 1.0;
        serialCons.gridwidth = 1;
        serialCons.insets = new Insets(2, 1, 2, 1);

        createSerialFields();

        // Fields are separated by "-" labels, and the last field ends the row; with widths 2, 7
        // and 1 the row reads field, dash, field, dash, field.
        for (int i = 0; i < serialFields.length; i++) {
            if (i != serialFields.length - 1) {
                serialPanel.add(serialFields[i], serialCons);
                serialPanel.add(new JLabel("-"), serialCons);
            } else {
                serialCons.gridwidth = GridBagConstraints.REMAINDER;
                serialPanel.add(serialFields[i], serialCons);
            }
        }

        // Stays hidden until showSerialStep reveals it.
        serialPanel.setVisible(false);

        vascoIcon = new JLabel(ImageLoader.loadIcon(SmsAuthDialog.class, resourcePackage + "/rc/Vasco.png"));
        serialBag.setConstraints(vascoIcon, serialCons);
        serialPanel.add(vascoIcon);
        vascoIcon.setVisible(false);

        activeIcon = new JLabel(ImageLoader.loadIcon(SmsAuthDialog.class, resourcePackage + "/rc/Active.png"));
        serialBag.setConstraints(activeIcon, serialCons);
        serialPanel.add(activeIcon);
        activeIcon.setVisible(false);

        // The serial panel and the message label sit next to otpPanel in centerPanel, not inside
        // it.
        centerPanel.add(serialPanel);

        messageLabel = new JLabel();
        messageLabel.setVisible(false);
        centerPanel.add(messageLabel);

        return otpPanel;
    }

    /**
     * Показать компонент ввода серийного номера. Строка разбивается по точкам:
     * токен "1" включает пиктограмму Vasco, токен "2" - пиктограмму Active.
     *
     * @param activationString строка состояния с информацией о параметрах серийного номера
     */
    public void showSerialStep(String activationString) {
        otpPanel.setVisible(false);
        serialPanel.setVisible(true);
        // For example, "1.2" shows both icons; other tokens are ignored. Icons are only hidden
        // again by the reset in actionPerformed.
        StringTokenizer st = new StringTokenizer(activationString, ".");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("1")) vascoIcon.setVisible(true);
            else if (token.equals("2")) activeIcon.setVisible(true);
        }
        // Repacks because the visible panels changed size.
        pack();
        if (serialFields.length > 0) serialFields[0].requestFocus();
    }

    /**
     * Отображение в диалоге метки с текстом указанного сообщения об ошибке
     * вместо панели ввода OTP, кнопки отмены и панели получателей.
     *
     * @param message текст ошибки
     */
    public void showError(String message) {
        otpPanel.setVisible(false);
        messageLabel.setVisible(true);
        messageLabel.setText(message);
        cancelButton.setVisible(false);
        if (recipientsPanel != null) {
            recipientsPanel.setVisible(false);
        }
        pack();
        // Connect gets the focus because cancel is hidden in this state.
        connectButton.requestFocus();
    }

    /**
     * отобразить (закрыть) диалоговое окно.
     * Перед отображением у сервера запрашиваются доступные типы OTP;
     * если ни одного нет, окно не отображается.
     *
     * @param visible признак отображения (закрытия) диалогового окна
     */
    public void setVisible(boolean visible) {
        if (visible) {
            try {
                ServerConnection connection = ServerConnection.getInstance();
                Properties props = new Properties();
                props.put("CLIENTS_ID", clientsId);
                RequestContext requestContext = new RequestContext(null, "GET_ENABLE_OTP_TYPE", props, null);
                Response responseMessage = connection.execute(requestContext);
                // Each token of the response body is used as a resource key, and its localized
                // text is shown in the combo.
                StringTokenizer tokens = new StringTokenizer(responseMessage.body, ";");
                Object selected = methodCombo.getSelectedItem();
                methodCombo.removeAllItems();
                while (tokens.hasMoreTokens()) {
                    String tokenName = tokens.nextToken();
                    methodCombo.addItem(strings.getString(tokenName));
                }
                // If the previous item is no longer offered, the combo keeps the first newly added
                // item, because a non-editable combo ignores an item it does not contain.
                methodCombo.setSelectedItem(selected);
            } catch (Exception ex) {
                String lang = SessionHolder.getInstance().getLocaleName();
                MessageDialog.showMessageDialog(this,
                    strings.getString("messDialogTitle"),
                    strings.getString("getOTPType"),
                    2,
                    new Locale(lang.substring(0, 2), lang.substring(3)));
            }
            // With no OTP types, the dialog shows an error (type 0) and stays hidden.
            if (methodCombo.getItemCount() == 0) {
                String lang = SessionHolder.getInstance().getLocaleName();
                MessageDialog.showMessageDialog(this,
                    strings.getString("messDialogTitle"),
                    strings.getString("noOtpTypes"),
                    0,
                    new Locale(lang.substring(0, 2), lang.substring(3)));
                visible = false;
            }
        }
        super.setVisible(visible);
    }

    public boolean isTransliterateAlways() {
        ClientSettings settings = SessionHolder.getInstance().getSettings();
        // A loaded client setting takes precedence; the server is asked only when no settings are
        // available.
        if (settings != null) {
            return "true".equals(settings.getProperty("DOCUMENTS.CHANNELS_SETTINGS.TRANSLITERATE_ALWAYS"));
        }
        boolean transliterateAlways = false;
        try {
            RequestContext request = new RequestContext(null, "GET_NEED_TRANSLITERATE_SMS", new Properties(), null);
            Response response = ServerConnection.getInstance().execute(request);
            transliterateAlways = "true".equals(response.body);
        } catch (Exception ex) {
            // any error will result as "need not to transliterate"
        }
        return transliterateAlways;
    }

    /**
     * Получение серийного номера информационной карты.
     *
     * @return серийный номер информационной карты.
     */
    final String getSerial() {
        String serial = "";
        // Fields are joined in order without separators, for example "12", "3456789" and "0" give
        // "1234567890"; empty fields contribute nothing.
        for (DigitFilter serialField : serialFields) {
            serial += serialField.getText();
        }
        return serial;
    }

    /*
     * создание полей для ввода серийного номера информационной карты
     */
    private void createSerialFields() {
        // Column widths of the three serial fields, which also set how many fields are created.
        int[] columns = new int[] {2, 7, 1};
        serialFields = new DigitFilter[columns.length];
        for (int i = 0; i < columns.length; i++) {
            serialFields[i] = new DigitFilter();
            // Each field's filter is restricted to the digits 0 to 9 and is given that field's
            // column count.
            SerialField field = new SerialField("0123456789", columns[i]);
            field.setRestricted(true);
            serialFields[i].setFilter(field);
            serialFields[i].setColumns(columns[i]);
            // Registering this listener lets Enter in any serial field submit the dialog.
            serialFields[i].addActionListener(this);
        }
    }

    /**
     * Очистка полей для ввода серийного номера информационной карты
     */
    final void clearSerialFields() {
        // Called after a submit, so the next serial step starts empty.
        for (DigitFilter digitFilter : serialFields) {
            digitFilter.setText("");
        }
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Must be set before buildConfirmRequest, like recipientsByOrg.
     */
    public void setOrganizationMode(boolean organizationMode) {
        this.organizationMode = organizationMode;
    }

    public void setRecipientsByOrg(Map recipientsByOrg) {
        this.recipientsByOrg = recipientsByOrg;
    }
}
