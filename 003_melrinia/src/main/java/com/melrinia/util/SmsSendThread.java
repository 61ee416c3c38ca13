/*
 * Sends a request for an authorisation SMS on a background thread and updates the dialog's buttons
 * from the reply. The parameters are the recipient as SESSION_ID, the language, the
 * transliteration flag and, when a source table exists, its selected codes. A zero result code
 * disables the send button and enables the connect button.
 */
package com.melrinia.util;

import com.melrinia.awtx.MessageDialog;

import java.util.Locale;
import java.util.Properties;

import javax.swing.Timer;

class SmsSendThread extends Thread {
    final String localeTag;
    final SmsAuthDialog dialog;

    SmsSendThread( SmsAuthDialog dialog, String localeTag ) {
        this.dialog = dialog;
        this.localeTag = localeTag;
    }

    @Override
    public void run() {
        try {
            ComponentRegistry processor = ComponentRegistry.getInstance();
            Properties params = new Properties();
            params.put( "SESSION_ID", dialog.recipient );
            // Any selected item other than the localised "lang.ru" label sends uk_UA.
            params.put( "LANG", SmsAuthDialog.messages.getString( "lang.ru" ).equals( dialog.languageCombo.getSelectedItem() ) ? "ru_RU" : "uk_UA" );
            params.put( "IS_TRANSLIT", String.valueOf( dialog.translitCheckBox.isSelected() ) );
            if (dialog.source != null)
                params.put( "DOC_IDS", ((BaseTablePanel) dialog.source).getSelectedCodes() );
            ServiceRequest3 request = new ServiceRequest3( null, "SEND_EXT_AUTH_SMS", params, null );
            ServiceResponse response = processor.send( request );
            if (response.resultCode == 0) {
                dialog.sendSmsButton.setEnabled( false );
                dialog.connectButton.setEnabled( true );
                // A delay such as "30" starts a one-shot Swing timer of 30 * 1000 = 30000 ms. A
                // null delay or "0" starts no timer.
                if (response.delay != null && !"0".equals( response.delay )) {
                    // If the delay is not a number, the exception is caught below and the error
                    // dialog appears even though the send succeeded.
                    Integer delay = Integer.parseInt( response.delay );
                    Timer timer = new Timer( delay * 1000, new ActionEnabler( this ) );
                    timer.setRepeats( false );
                    timer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageDialog.showMessageDialog( dialog, SmsAuthDialog.messages.getString( "messDialogTitle" ),
                    SmsAuthDialog.messages.getString( "sendSmsError" ), 2,
                    new Locale( localeTag.substring( 0, 2 ), localeTag.substring( 3 ) ) );
        }
    }
}
