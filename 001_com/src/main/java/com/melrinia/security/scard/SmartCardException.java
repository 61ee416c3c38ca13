/*
 * A runtime exception whose message is a hexadecimal code. getMessage turns that code into text
 * from the codes resource bundle for the default locale and fills any MessageFormat placeholders
 * from the stored arguments.
 */
package com.melrinia.security.scard;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SmartCardException extends RuntimeException
{

 private Object[] messageArgs;

 public static final String DEFAULT_CODE = "0000";

 public static final String TOKEN_NOT_FOUND = "0001";

 public static final String ALREADY_INITIALIZED = "0002";

 public static final String PKCS11_LIBRARY_NOT_FOUND = "0003";

 public SmartCardException(String message)
 {
  super(message);
 }

 public SmartCardException(String message, Object[] messageArgs)
 {
  this(message);
  this.messageArgs = messageArgs;
 }

 public SmartCardException(Throwable cause)
 {
  super(cause);
 }

 public SmartCardException(String message, Throwable cause)
 {
  super(message, cause);
 }

 /**
  * Returns the stored code as given, without the bundle lookup that getMessage performs.
  */
 final String getRawMessage() {
  return super.getMessage();
 }

 @Override
 public String getMessage()
 {
  String msgcode = super.getMessage();
  // only hexadecimal codes are looked up in the resource bundle
  try {
   // For example "0001" parses and is looked up. A cause's toString, a null message or a hex
   // string too large for int, such as "FFFFFFFFF", throws here and is returned unchanged.
   Integer.parseInt(msgcode, 16); 
  } catch (Exception ex) {
   return msgcode;
  }
  ResourceBundle resource;
  try {
   resource = ResourceBundle.getBundle("com.melrinia.security.scard.codes",
    Locale.getDefault());
  } catch (MissingResourceException ex) {
   ex.printStackTrace();
   return msgcode;
  }
  try {
   String patterntmpl = resource.getString(msgcode);
   String resultmsg = patterntmpl;

   if (messageArgs != null) {
    MessageFormat formatter = new MessageFormat(patterntmpl); 
    resultmsg = formatter.format(messageArgs);
   }
   return resultmsg;
  } catch (MissingResourceException ex) {
   // An unknown hex code falls back to the DEFAULT_CODE text and ignores messageArgs. If that key
   // is also missing, this lookup throws MissingResourceException out of getMessage.
   return resource.getString(DEFAULT_CODE);
  }
 }
}
