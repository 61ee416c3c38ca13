/*
 * Fetches wizard scenario XML and other resources by URL, relative to the scenario's code base, a
 * static base path and the current user type. Scenario bytes are read through ContentDecoder as
 * "raw", decoded as Cp1251 and parsed into an XmlElement. A file without a "<Scenario " tag goes
 * through a localization pass that replaces TEXT attributes from a per-locale .dct dictionary in
 * the same directory. All URLs are built by resolveUrl, which handles root-relative, "./" and
 * plain relative paths.
 */
package com.melrinia.registrator;

import com.melrinia.harver.core.ContentDecoder;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ScenarioLoadException;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ScenarioLoader {

    /**
     * Inserted between the code base and the user type; empty by default, so setBasePath must run
     * before loading for it to take effect.
     */
    private static String basePath = "";
    
    private ScenarioLoader() {}

    /**
     * Loads scenario with specified name. If name ends w/ '.xml' suffix,
     * the suffix is removed in internal operations.
     * Returns null if the scenario could not be read.
     */
    public static XmlElement loadScenario(String name) throws ScenarioLoadException {
        String codeBase = Scenario.getInstance().getCodeBase().toString();
        String serviceBase = resolveUrl(codeBase, basePath +
                AppConfig.getCurrentUserType());
        if (name.endsWith(".xml"))
            name = name.substring(0, name.length() - ".xml".length());
        
        String scenarioXml;
        try {
            String url = resolveUrl(serviceBase, name+".xml");
            scenarioXml = new String((byte[]) readSerialized(url, "raw"), "Cp1251");
        } catch (SocketException e) {
            ConfigEntry transportEntry = RegistrationHelper.getTransport();
            throw ScenarioLoadException.fromIOException(
                e,
                (String)transportEntry.getValue("host"),
                (String)transportEntry.getValue("port"),
                AppConfig.getCurrentLocale()
            );
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Only content without the "<Scenario " tag gets the dictionary pass; the other files are
        // parsed as they are.
        if (scenarioXml.indexOf("<Scenario ") == -1) {
            return loadLocalizedScenario(scenarioXml, name);
        } else {
            return new XmlElement().parse(scenarioXml);
        }
    }
    
    /**
     * If there exist any translation for scenario localization overwrite
     * original scenario
     */
    private static XmlElement loadLocalizedScenario(String scenarioXml,
            String scenarioName) {
        String locale = AppConfig.getCurrentLocale();
        String codeBase = Scenario.getInstance().getCodeBase().toString();
        // Example: scenario "reg" under locale de_DE looks for reg_de_DE.dct beside reg.xml.
        String dictUrl = resolveUrl(resolveUrl(codeBase, basePath +
                AppConfig.getCurrentUserType()),
                scenarioName + "_" + locale + ".dct");

        XmlElement scenarioNode = new XmlElement().parse(scenarioXml);
        // ru_RU is used as is, without any translations
        if ("ru_RU".equals(locale))
                return scenarioNode;
        
        Hashtable textMap = new Hashtable();
        //parse locale file
        try {
            URL url = new URL(dictUrl);
            BufferedReader reader= new BufferedReader(new InputStreamReader(url.openStream(), "Cp1251"));
            try{
                String s;
                while ((s = reader.readLine()) != null) {
                    // Each line is expected as "key"="value". For "Open"="Abrir", the separator is
                    // at 5, the key is the text between 1 and 5, and the value runs from 8 to just
                    // before the last quote. Lines without the separator are skipped.
                    int i = s.indexOf("\"=\"");
                    if (i != -1) {
                        textMap.put(s.substring(1, i), s.substring(i+3, s.length()-1));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // A missing or unreadable dictionary leaves the scenario text untranslated.
            e.printStackTrace();
            return scenarioNode;
        }
        
        applyTranslations(scenarioNode, textMap);
        return scenarioNode;
    }

    /**
     * Walks the tree depth-first and replaces a TEXT value only when it is a dictionary key. The
     * node passed in is not checked itself, only its descendants.
     */
    private static void applyTranslations(XmlElement node, Hashtable textMap) {
        for (Enumeration i=node.getChildren().elements(); i.hasMoreElements();) {
            XmlElement childNode = (XmlElement)i.nextElement();
            String textAttribute = childNode.getAttribute("TEXT");
            if (textAttribute != null && textMap.containsKey(textAttribute))
                childNode.setAttribute("TEXT", textMap.get(textAttribute));
            applyTranslations(childNode, textMap);
        }
    }
    
    /**
     * Any failure, including a bad URL or a decoding error, yields null rather than an exception.
     */
    public static Object loadRawResource(String relUrl, String contentType) {
        try {
            String codeBase = Scenario.getInstance().getCodeBase().toString();
            String resourceUrl = resolveUrl(codeBase, relUrl);
            return readSerialized(resourceUrl, contentType);
        } catch (Exception e) {
            return null;
        }
    }
    
    private static Object readSerialized(String url, String contentType)
            throws IOException {
        InputStream stream = (new URL(url)).openStream();
        Object serialData = ContentDecoder.readByContentType(contentType, stream);
        stream.close();
        return serialData;
    }

    private static String resolveUrl(String baseUrl, String relUrl) {
        String codeBase = baseUrl;
        String fileName = relUrl;
        if (fileName.startsWith("/")) {
    //      scenario path relative to server root
            try {
                codeBase = baseUrl.substring(0, 
                        baseUrl.indexOf((new URL(baseUrl)).getPath(), baseUrl.indexOf("//") + 2));
                fileName = fileName.substring(1);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else if (fileName.startsWith("./")) {
    //      path relative to the base URL
            fileName = fileName.substring(2);
        }
        return codeBase + (codeBase.endsWith("/") ? fileName : "/" + fileName);
    }

    public static void setBasePath(String basePath) {
        ScenarioLoader.basePath = basePath;
    }
    
}
