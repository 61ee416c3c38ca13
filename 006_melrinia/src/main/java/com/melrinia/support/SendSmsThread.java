/*
 * Background thread that asks the server, through ServerConnection, to send an SMS for an
 * SmsAuthDialog. It reads the sender id, language, transliteration flag and recipients from the
 * dialog's fields. On status 0 it disables the send button, enables connect and stores the
 * returned language. When the response also gives a nonzero number of seconds, it starts a
 * one-shot timer with SmsDelayListener. Any exception is printed and reported in a message dialog.
 */
package com.melrinia.support;

import com.melrinia.util.XmlElement;

import com.melrinia.awtx.MessageDialog;

import java.util.Locale;
import java.util.Properties;

import javax.swing.Timer;

class SendSmsThread extends Thread
{
	final String locale;
	final SmsAuthDialog dialog;

	SendSmsThread(SmsAuthDialog dialog, String locale)
	{
		super();
		this.dialog = dialog;
		this.locale = locale;
	}

	@Override
	public void run()
	{
		try
		{
			ServerConnection connection = ServerConnection.getInstance();
			Properties query = new Properties();
			if (this.dialog.clientId != null) {
				query.put("SMS_SENDER_ID", this.dialog.clientId.toString());
			}
			// Only the dialog's Russian label maps to ru_RU; any other selection, including none,
			// sends uk_UA.
			query.put("LOCALE", SmsAuthDialog.strings.getString("lang.ru").equals(this.dialog.languageCombo.getSelectedItem()) ? "ru_RU" : "uk_UA");
			query.put("TRANSLITERATE", String.valueOf(this.dialog.translitCheckBox.isSelected()));
			XmlElement xml = null;
			if (this.dialog.recipientsPanel != null) {
				xml = this.dialog.buildConfirmRequest();
				query.put("TYPE", ((RecipientsPanel)this.dialog.recipientsPanel).getType());
			}
			RequestContext rqc = new RequestContext(null, "SEND_EXT_AUTH_SMS", query, xml);
			Response rs = connection.send(rqc);
			// A nonzero status leaves the dialog as it was and shows nothing.
			if ((rs.status == 0)) {
				this.dialog.sendSmsButton.setEnabled(false);
				this.dialog.connectButton.setEnabled(true);
				Object obj = rs.result;
				this.dialog.language = ((NameValue)obj).getName();
				String sec = ((NameValue)obj).getValue();
				if ((sec != null) && (!"0".equals(sec))) {
					int sel = Integer.parseInt(sec);
					// The returned seconds become the delay, so "30" gives 30000 ms; a non-numeric
					// value throws and ends in the catch below.
					Timer t = new Timer(sel * 1000, new SmsDelayListener(this));
					t.setRepeats(false);
					t.start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The locale string needs a separator at index 2, so "ru_RU" gives language ru and
			// country RU.
			MessageDialog.showMessageDialog(this.dialog,
					SmsAuthDialog.strings.getString("messDialogTitle"),
					SmsAuthDialog.strings.getString("sendSmsError"), 2, new Locale(
							this.locale.substring(0, 2), this.locale.substring(3)));
		}
	}

}
