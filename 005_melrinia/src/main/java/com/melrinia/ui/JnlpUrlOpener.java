/*
 * Opens a page through the JNLP BasicService, resolving a relative url against the application's
 * code base. Any failure is printed and rethrown unchecked.
 */
package com.melrinia.ui;

import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;

public class JnlpUrlOpener extends UrlOpener {
	
    @Override
    public void openPage( String url ) {
        try {
            BasicService basicService = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
            URL baseUrl = basicService.getCodeBase();
            URL infoURL = new URL(baseUrl, url);
            basicService.showDocument(infoURL);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }
	
}
