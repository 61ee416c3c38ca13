package com.melrinia.pc_banking.engine.protocol;

import com.melrinia.pc_banking.security.AppStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * URLConnection для обработки ссылок вида offline://host/path.
 */
public class OfflineURLConnection extends URLConnection {

	/**
	 * Opened on the first getInputStream call and reused after, so getContentType may open it
	 * early.
	 */
	private InputStream stream;

    OfflineURLConnection(URL url) {
        super(url);
    }

    /**
     * Nothing is opened up front; the stream is created on demand.
     */
    @Override
    public void connect() throws IOException {

    }

    @Override
    public String getContentEncoding() {
        if (removeGetParams(url.getFile()).endsWith(".gz")) {
            return "gzip";
        } else {
            return super.getContentEncoding();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (stream == null) {
            String file = removeGetParams(url.getFile());
            if (file.startsWith("/workspace/")) {
                stream = AppStore.currentAppStore().getAppFileStream(file);
            } else {
                File path = new File(System.getProperty("user.dir"), url.getHost() + "/" + file);
                stream = new BufferedInputStream(AppStore.currentAppStore().getWebAppFileSecStream(path));
            }
        }
        return stream;
    }

    @Override
    public String getContentType() {
        String contentType = null;

        String urlString = removeGetParams(url.toString());
        int i = urlString.lastIndexOf('.');
        if (i != -1) {
            String ext = urlString.substring(i);

            if (".gz".equals(ext)) {
                // Matches the gzip encoding above: .gz files are served as UTF-8 HTML.
                return "text/html; charset=UTF-8";
            }

            // Guessed from the extension alone, e.g. ".css" or ".png".
            contentType = URLConnection.guessContentTypeFromName(ext);

            if (contentType == null && urlString.endsWith("logo.svg")) {
                try {
                    // Only logo.svg has its content sniffed; a read failure leaves the type null.
                    contentType = URLConnection.guessContentTypeFromStream(getInputStream());
                } catch (IOException ignored) {
                }
            }

            // Fallback for any other .svg file whose type was not guessed.
            if (contentType == null && ".svg".equals(ext)) {
                contentType = "image/svg+xml";
            }
        }

        // Null when the URL contains no dot.
        return contentType;
    }

    private String removeGetParams(String urlString) {
        int i = urlString.indexOf('?');
        if (i != -1) {
            urlString = urlString.substring(0, i);
        }
        return urlString;
    }
}
