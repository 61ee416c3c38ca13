/*
 * Worker thread started by HarverApplet.start. It decodes the encrypted rc/init.lisp as a
 * lisp-module and calls its main function with an empty argument list on the shared
 * LispInterpreter. The stream is closed even if decoding fails, and any exception is only printed,
 * ending the thread.
 */
package com.melrinia.harver;

import com.melrinia.util.AttributeStore2;
import com.melrinia.harver.core.ContentDecoder;
import com.melrinia.ui.AppContext2;
import com.melrinia.util.LispInterpreter;

import java.io.InputStream;
import java.util.Vector;

class LispInitThread extends Thread {
    LispInitThread(HarverApplet applet) {
        this.applet = applet;
    }

    final HarverApplet applet;

    public void run() {
        try {

            InputStream stream_ = AppContext2.openEncryptedResource("rc/init.lisp");
            AttributeStore2 code;
            try {
                code = (AttributeStore2) ContentDecoder.readByContentType("lisp-module", stream_);
            } finally {
                stream_.close();
            }

            LispInterpreter.getInstance().callFunction("main", new Vector<Object>(), code);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
