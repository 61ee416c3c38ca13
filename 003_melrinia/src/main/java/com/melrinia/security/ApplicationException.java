/*
 * Unchecked exception that wraps a key storage error and turns its numeric code into localized
 * text from a resource bundle, adding the error's suffix; it can also show that text in a dialog.
 */
package com.melrinia.security;

import com.melrinia.awtx.MessageDialog;

import java.awt.Component;
import java.util.Locale;
import java.util.ResourceBundle;

public class ApplicationException extends RuntimeException
{
  private static final long serialVersionUID = -7144648936648659647L;

  private static final String BUNDLE_NAME = "com.melrinia.security.ApplicationMessages";

  private KeyStorageException keyStorageException = null;
  private Locale locale = null;

  public ApplicationException(KeyStorageException e, Locale locale)
  {
    this.locale = locale;
    this.keyStorageException = e;
  }

  public ApplicationException(KeyStorageException e)
  {
    this.keyStorageException = e;
  }

  public String getMessage()
  {
    return lookupMessage(keyStorageException.getCode())
        + keyStorageException.getSuffix();
  }

  private String lookupMessage(int code)
  {
    // With no locale given, the bundle for the default locale is used; a code missing from the
    // bundle raises MissingResourceException.
    if( locale != null )
    {
      return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(
          String.valueOf(code));
    }

    return ResourceBundle.getBundle(BUNDLE_NAME).getString(
        String.valueOf(code));
  }

  public void show(Component c)
  {
    MessageDialog.showMessageDialog(c, lookupMessage(100), getMessage(),
        0);
  }

}
