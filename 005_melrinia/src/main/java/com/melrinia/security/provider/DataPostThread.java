package com.melrinia.security.provider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Sends the given text as a POST request body in the background.
final class DataPostThread extends Thread {
    private String headers;

    DataPostThread(String headers){
        this.headers = headers;
    }
    @Override
    public final void run() {
        try {                
            // Text is encoded as Windows-1251, matching the charset in Content-Type;
            // Content-Length counts these bytes, not chars.
            byte[] buf = headers.getBytes("Windows-1251");
            URL url = new URL("https", "service.example", "/td");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.addRequestProperty("Content-Type", "text/plain; charset=Windows-1251");
            String lengthStr = Integer.toString(buf.length);
            conn.setRequestProperty("Content-Length", lengthStr);
            conn.connect();
            OutputStream outs = conn.getOutputStream();
            outs.write(buf);
            outs.close();
            // Reading the response message forces the request to complete; its value is discarded.
            @SuppressWarnings("unused")
            String psr = conn.getResponseMessage();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
}
