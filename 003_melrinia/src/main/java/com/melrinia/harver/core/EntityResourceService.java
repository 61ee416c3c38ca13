/*
 * Serves entity resources bundled on the classpath as byte responses. loadMappings must run before
 * any request, because it fills the two lookup tables from /resources.xml; both tables are keyed
 * by locale, name and application name. The first table maps to a storage file and the second to
 * an optional diff file. executeTask resolves the request's resource through findResourceStream,
 * which can fall back to the Harver entry and patch the base bytes with diffs via applyDiff. It
 * returns the bytes as an "object" response and uses ObjectCache when caching is enabled; failures
 * come back as "error" responses rather than thrown exceptions.
 */
package com.melrinia.harver.core;

import com.melrinia.service.Response;
import com.melrinia.ui.AppContext2;
import com.melrinia.ui.QueuedTaskThread;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.ArrayEnumeration;
import com.melrinia.util.IoUtils;
import com.melrinia.util.StreamPump;
import com.melrinia.util.XmlElement;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 *  Сервис для доступа к файлам-сущностям, лежащим в JAR файлах
 */

public class EntityResourceService  extends QueuedTaskThread {

    /**
     * Parameter names reported by listParameters; the array is returned directly, not copied.
     */
    private final static String[] NAMES = {"frmw"};

    /**
     * Maps a makeKey key to the storage file path inside the classpath; filled only by
     * loadMappings.
     */
    private Hashtable resourceNames;
    /**
     * Maps a makeKey key to a diff file path; holds only the resource entries that declare a
     * "diff" attribute.
     */
    private Hashtable diffNames;
    /**
     * Default application and locale, used when a request has no APP_NAME or LOC; the locale also
     * serves as the base locale compared in findResourceStream.
     */
    private String appName = "Harver";
    private String locale = "ru_RU";


    @Override
    public String[] listParameters() {
        return NAMES;
    }

    @Override
    public Enumeration listNames() {
        // GET_RESOURCES is the only query name this service announces.
        return new ArrayEnumeration(new String[]{"GET_RESOURCES"});
    }

    @Override
    public synchronized void shutdown() {
        
    }

    @Override
    public String getIdentifier() {
        return getClass().getName();
    }

    @Override
    public void configure(Properties properties) {
        
    }

    @Override
    public void applyProperties(Properties props) {
        
    }

    @Override
    public void loadMappings(XmlElement conf, Hashtable connectorTable) {
        // resources.xml: locale + name + appname -> storage file and optional diff file
        resourceNames = new Hashtable();
        diffNames = new Hashtable();
        InputStream str = EntityResourceService.class.getResourceAsStream("/resources.xml");
        if ( str == null ) {
            // Without /resources.xml no resource can be resolved, so configuration fails at once
            // instead of at the first request.
            throw new IllegalArgumentException("CLASSPATH must contain firmware.jar");
        }

        XmlElement part = new XmlElement();

        try {
            // Parse errors are rethrown unchecked with only the message kept.
            part.parse(new InputStreamReader(str, "Cp1251"));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        Enumeration enum1 = part.getChildren();
        while ( enum1.hasMoreElements() ) {
            XmlElement iter = (XmlElement)enum1.nextElement() ;
            // Children with any other tag are ignored; a later entry with the same key replaces an
            // earlier one in both tables.
            if (iter.getTag().equals("resource")) {
                String locale = iter.getAttributeValue("locale");
                String name = iter.getAttributeValue("name");
                String application = iter.getAttributeValue("appname");
                String fnameFromIter = iter.getAttributeValue("storage");
                String key = makeKey(locale, name, application);
                resourceNames.put(key, fnameFromIter);
                String diff = iter.getAttributeValue("diff");
                if (diff != null) {
                    diffNames.put(key, diff);
                }
            }

        }
    }

    @Override
    public void registerUrlMapping(String официант_еще_раз_пожалуйта, String first, String second) {
    }

    private String makeKey(String locale, String name, String appname) {
        // Joins the parts with "$$", e.g. ("ru_RU", "menu", "Harver") gives "ru_RU$$menu$$Harver";
        // a null part becomes the text "null".
        return locale + "$$" + name + "$$" + appname;
    }

    @Override
    public synchronized void initialize() {
        start();
    }

    @Override
    public synchronized Response executeTask(ServiceRequest request) {
        try {
            ObjectCache cacheManager = ObjectCache.getInstance();
            // enabled (the transport's cache switch) and ObjectCache come from outside this class. A cached response skips
            // the resource lookup entirely.
            if ( enabled && cacheManager.getCached(request) != null ) {
                return  cacheManager.getCached(request);
            }
            
            // Strips the fixed "entity/" prefix, e.g. RID "entity/menu" gives "menu"; a RID
            // shorter than the prefix throws and ends up as an error response.
            String rid = request.parameters.getProperty("RID").substring("entity/".length());
            String appname = request.parameters.getProperty("APP_NAME", appName);
            String locale = request.parameters.getProperty("LOC", this.locale);

            InputStream resourceStream = findResourceStream(rid, appname, locale);
            if ( resourceStream == null ) {
                return new Response(request.queryName, 
                        new Exception("Невозможно обработать запрос"), "error");
            }
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count;
            try {
                while ((count = resourceStream.read(bytes)) != -1) {
                    baos.write(bytes, 0, count);
                }
            } catch (IOException ioe) {
                return new Response(request.queryName,
                        new Exception("Невозможно обработать запрос"), "error");
            }
            Response answer = new Response(request.queryName, baos.toByteArray(), "object");
            // Only a successful response is offered to the cache.
            if ( enabled ) cacheManager.cacheIfKind(request, answer, true);
            return answer;
        } catch ( Exception e ) {
            e.printStackTrace();
            return new Response(request.queryName, e, "error");
        }
    }
    
    /**
     * Найти бинарный ресурс
     * @param rid              Rid, под которым ресурс зареген в resources.xml
     * @param application имя приложения, для которого проходит вызов.
     * @param locale ресурс для какой локали; null -> локаль приложения.
     * @return Бинарник ресурса либо null, если не найден
     */
    private InputStream findResourceStream(String rid, String application, String locale) {
            // Reached only when the caller passes null; executeTask always supplies a locale,
            // either from LOC or from the service default.
            if ( locale == null ) {
                locale = AppContext2.getInstance().getLocaleCode();
            }
            String fname = null;
            String key = makeKey( locale, rid, application );
            if ( resourceNames.containsKey( key )) {
                fname = (String)resourceNames.get(key);
            } else { //check default themes
                // For pHarver and figaro without their own entry, the Harver entry for the same
                // locale is used, and key and application switch to Harver so that Harver's diff
                // is applied.
                if ( "pHarver".equals(application) || "figaro".equals(application) ) {
                    fname = (String)resourceNames.get(makeKey(locale, rid, "Harver"));
                    application = "Harver";
                    key = makeKey(locale, rid, application);
                }
            }
            if ( fname == null ) {
                return null;
            }
            InputStream in = new BufferedInputStream(EntityResourceService.class.getResourceAsStream("/"+fname));
            String diff = locale;
            if (!diff.equals(this.locale) && ("pHarver".equals(application) || "figaro".equals(application))) {
                diff = makeKey(this.locale, rid, application);
                in = applyDiff(diff, in);
            }
            return applyDiff(key, in);
        }

    /**
     * return the input stream of the resulting resource or itself,
     * if there are no diffs. null when the resource or the diff
     * are not found or I/O error (which is the same).
     */
    private InputStream applyDiff(String key, InputStream str) {
        // With no diff registered, the stream is returned unread and stays open for the caller.
        if ( !diffNames.containsKey(key)) {
            return str;
        }
        byte[] bytes = new byte[1024];
        byte[] result;
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream(bytes.length);
        String fname = (String)diffNames.get(key);
        BufferedInputStream diff = new BufferedInputStream(
                EntityResourceService.class.getResourceAsStream("/"+fname));
        if ( diff != null ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            int count;
                try {
                    while ( (count = str.read(bytes)) >= 0 ) {
                        bytesStream.write(bytes, 0, count );
                    }
                    // StreamPump combines the full base bytes with the diff stream, and the result
                    // is served from memory.
                    StreamPump.apply(bytesStream.toByteArray(), diff, out);
                    result = out.toByteArray();
                    return new ByteArrayInputStream( result );
                } catch (IOException e) {
                    e.printStackTrace();
                    // Returning null makes executeTask answer with an error response.
                    return null;
                } finally {
                    // The base stream and the diff stream are closed whether the patch succeeds or
                    // fails, so the caller only ever gets the in-memory result.
                    IoUtils.closeQuietly(diff);
                    IoUtils.closeQuietly(str);
                    IoUtils.closeQuietly(out);
                    IoUtils.closeQuietly(bytesStream);
                }
            }
        return str;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * This also changes the base locale that findResourceStream compares against, not just the
     * request default.
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }
}
