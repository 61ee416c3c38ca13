/*
 * Wraps a password field in a BorderLayout panel that adds a label for the current input language
 * and a label shown while Caps Lock is on. The constructor registers the panel with the toolkit
 * for key, window and window-focus events. Each event reads the locale of the panel's input
 * context and passes it to updateLocale. That method reloads the label texts when the resource
 * locale changes and rewrites the language label only when the input locale changes, but refreshes
 * the Caps Lock label on every call. close removes the listener, and finalize calls close.
 */
package com.melrinia.util;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.io.Closeable;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Индикатор текущего языка ввода и включенного CapsLock,
 * отображается рядом с полем ввода пароля.
 */
public class LanguageIndicator extends JPanel implements AWTEventListener, Closeable {

  private JLabel languageLabel = new JLabel();
  private JLabel capsLockLabel = new JLabel();
  private ResourceManager resources = ResourceManager.getInstance();
  private Toolkit toolkit = Toolkit.getDefaultToolkit();
  /**
   * True places the field north with a prefixed italic language label in the centre; false places
   * the field in the centre with a bold bare language code to the east.
   */
  boolean northPlacement;
  private JPasswordField passwordField;
  /**
   * Interned string of the last shown input locale, so updateLocale can compare it by reference.
   */
  private String lastLocale;
  /**
   * Resource locale whose label texts are currently loaded; null until the first updateLocale
   * call.
   */
  private String lastBundleLocale;
  private String languageText;
  private String capsLockText;
  private JDialog dialog;

  public LanguageIndicator(JPasswordField passwordField, boolean northPlacement) {
    super(new BorderLayout(), true);
    this.passwordField = passwordField;
    this.northPlacement = northPlacement;
    passwordField.enableInputMethods(true);
    add(passwordField, northPlacement? BorderLayout.NORTH: 
                                       BorderLayout.CENTER);
    try {
      // Probes Caps Lock support: a platform that cannot report the key state throws
      // UnsupportedOperationException, which is caught below, so the labels, the listener and the
      // first update are all skipped and the panel holds only the field.
      toolkit.getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
      if (northPlacement) {
        languageLabel.setFont(new Font("Arial", Font.ITALIC, 11));
      } else {
        languageLabel.setFont(new Font("Arial", Font.BOLD, 12));
        
      }
      capsLockLabel.setFont(new Font("Arial", Font.ITALIC, 11));
      
      add(languageLabel, 
         northPlacement? BorderLayout.CENTER: 
                         BorderLayout.EAST);
      add(capsLockLabel, BorderLayout.SOUTH);
      enableInputMethods(true);
      toolkit.addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK
          | AWTEvent.WINDOW_FOCUS_EVENT_MASK);
      // No event has arrived yet, so the labels are filled from the current input locale right
      // away.
      updateLocale(InputContext.getInstance().getLocale());
    }
    catch (UnsupportedOperationException e) {
    }
  }

  public LanguageIndicator(JPasswordField passwordField, boolean northPlacement, 
                           JDialog dialog) {
    this(passwordField, northPlacement);
    // dialog is assigned after the delegated constructor has run its first updateLocale, so only
    // later updates pack the dialog.
    this.dialog = dialog;
  }

  public void requestFocus() {
    passwordField.requestFocus();
  }

  public void eventDispatched(AWTEvent e) {
    InputContext inputContext = getInputContext();
    if (inputContext == null)
      return;
    Locale locale = inputContext.getLocale();
    if (locale != null)
      updateLocale(locale);
  }

  private void updateLocale(Locale localeNew) {
    Locale locale = resources.getLocale();
    
    if (!locale.toString().equals(lastBundleLocale)) {
      resources.loadResourceBundle(LanguageIndicator.class,
                                   "rc/MelriniaSwingComponents");
      lastBundleLocale = locale.toString();
      if(northPlacement)
        languageText = resources.getString("current.input.language");
      // The prefix text is needed only for north placement; the Caps Lock text is needed in both
      // layouts.
      capsLockText = resources.getString("\u0441apslock.is.enabled");
    }
    
    // Both sides are interned, so == matches equal locale strings; on the first call lastLocale is
    // null and never matches.
    boolean localesMatch = lastLocale == 
      localeNew.toString().intern();
    
// Состояние не изменилось, отрисовку выполнять не надо
    if(!localesMatch) {
      // запоминаем название последней локали
      lastLocale = localeNew.toString().intern();
      if(northPlacement) {
        languageLabel.setText(languageText + " " + localeNew.getLanguage().toUpperCase());
      } else {
        // Shows just the language code in upper case, for example "RU" for locale ru_RU.
        languageLabel.setText(localeNew.getLanguage().toUpperCase().toUpperCase());        
      }
    }
    
    // The key state is read again on every dispatched event, so the label follows Caps Lock
    // toggles as keys are pressed.
    if (toolkit.getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) {
      capsLockLabel.setText(capsLockText);
      capsLockLabel.setVisible(true);
    } else {
      capsLockLabel.setVisible(false);
    }
    if (dialog != null) {
      // Label text and visibility change the panel's preferred size, so the owning dialog is
      // resized to fit.
      dialog.pack();
    }
  }

  public void close() {
    toolkit.removeAWTEventListener(this);
  }

  protected void finalize() throws Throwable {
    try {
      close();
    }
    finally {
      super.finalize();
    }
  }
}
