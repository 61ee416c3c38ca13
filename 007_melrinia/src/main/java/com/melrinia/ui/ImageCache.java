/*
 * Hashtable of images keyed by URL that fills itself on a miss. The key has the base URL's
 * directory stripped, then the path is tried against the thesaurus and finally as a classpath
 * resource.
 */
package com.melrinia.ui;

import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

class ImageCache extends Hashtable{

	private URL baseUrl;

		
	public ImageCache(URL url){
		baseUrl=url;
	}


	public Object get(Object url){
        Object cached = super.get(url);
        String uurl=url.toString();
        if(cached==null){
            String base=baseUrl.toString();
            int pos=base.lastIndexOf("/");
            if(pos!=-1 && pos!=(base.length()-1)) base=base.substring(0,pos+1);
            pos=uurl.indexOf(base);
            if(pos>-1) uurl=uurl.substring(pos+base.length());

			// Lookup in the thesaurus
			cached = lookupResource(uurl);
			if (cached != null) {
				// Only thesaurus hits are cached. Classpath images are returned but never stored,
				// so each later call loads them again.
				put(url,cached);
			} else {
				// Looks, if it is a standard java resource
	            ImageIcon icon=HtmlTextPane.loadIcon(
	                    ImageCache.class.
	                        getResourceAsStream(uurl));
            if(icon!=null) return icon.getImage();

			}
        }
        return cached;
	}

	private static Object lookupResource(String url) {
		StringTokenizer str = new StringTokenizer(url,"/");
		if (!str.hasMoreTokens())
			return null;

		// Obtain recordset
		ThesaurusManager tm = ThesaurusManager.getInstance();
		RecordSet rs = tm.find(str.nextToken());
		if (rs != null && str.hasMoreTokens()) {
			// Obtain parameter map from record set
			ParameterMap pm = rs.getRecord(str.nextToken());
			if (pm != null && str.countTokens() >= 2) {
				// Obtain resource
				Object o = pm.getValue(str.nextToken() + "/" + str.nextToken());
				if (o == null)
					return null;
				
				// Return object
				return o;
			} else
				return null;
		} else
			return null;
	}
	
}
