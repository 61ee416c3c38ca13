/*
 * Resolves localized strings, objects and icons from shared static state. Lookups first try the
 * bundles named in bundleNames through ResourceBundle.getBundle with the current locale. They then
 * try the bundles that loadResource or registerProperties stored in loadedBundles, and return the
 * first value found or null. getIcon maps a key to a path and resolves it through the
 * application's configuration sections.
 */
package com.melrinia.util;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class ResourceManager
{

    /**
     * All fields are static, so every ResourceManager, not only the shared instance, reads and
     * writes the same tables.
     */
    static Vector bundleNames = new Vector();
    static Hashtable loadedBundles = new Hashtable();
    static Locale locale = Locale.getDefault();
    static Hashtable cache = new Hashtable();

    static ResourceManager instance = new ResourceManager();

    ResourceManager()
    {
    }

    public static ResourceManager getInstance()
    {
        return instance;
    }

    public synchronized void setLocale(Locale lang_region)
    {
        if (lang_region.equals(locale))
        {
            return;
        }

        locale = (Locale) lang_region.clone();
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void loadResourceBundle(Class callerClass, String appName)
    {
        String basePath = appName;
        // Locale.toString gives values such as en_US, so rc/PopupCalendar becomes
        // rc/PopupCalendar_en_US.properties. Class.getResourceAsStream resolves that name relative
        // to the caller's package.
        String fileName = basePath + "_" + locale + ".properties";
        loadResource(callerClass, appName, fileName);
    }

    /**
     * Returns null instead of throwing when no bundle of that name exists for the locale, so the
     * lookups simply skip it.
     */
    private ResourceBundle findBundle(String bundleName)
    {
        ResourceBundle bundle = null;

        try
        {
            bundle = ResourceBundle.getBundle(bundleName, locale);
        }
        catch (MissingResourceException e)
        {
        }
        return bundle;
    }

    public void loadResource(Class callerClass, String appName, String fileName)
    {

        // A missing file and a read failure both end in a RuntimeException; on success the bundle
        // replaces any bundle already stored under appName.
        InputStream props = callerClass.getResourceAsStream(fileName);
        if (props != null)
        {
            PropertyResourceBundle bundle = null;
            try
            {
                bundle = new PropertyResourceBundle(props);
            }
            catch (IOException e)
            {
                throw new RuntimeException("Ошибка в/в при загрузке ресурса с именем " + fileName);
            }
            if (bundle != null)
            {
                loadedBundles.put(appName, bundle);
            }
        }
        else
        {
            throw new RuntimeException("Ресурс с именем " + fileName + " не найден");
        }
    }

    public void registerProperties(String name, Properties props)
    {
        // Wraps plain Properties so they join the second lookup stage under the given name,
        // replacing any earlier entry with that name.
        PropertiesBundleAdapter bundle = new PropertiesBundleAdapter(this, props);
        loadedBundles.put(name, bundle);
    }

    /**
     * Drops every loaded and registered bundle; bundleNames is left as is, so first-stage lookups
     * still work afterwards.
     */
    public void reset()
    {
        loadedBundles.clear();
        cache.clear();
    }

    /**
     * A key missing from one bundle is ignored and the search moves on. loadedBundles is searched
     * in Hashtable enumeration order, which is unspecified, so a key defined in two loaded bundles
     * may resolve to either one.
     */
    public String getString(String key)
    {
        String value = null;

        for (Enumeration enm = bundleNames.elements(); enm.hasMoreElements();)
        {
            String bundleName = (String) enm.nextElement();
            ResourceBundle bundle = findBundle(bundleName);
            if (bundle != null)
            {
                try
                {
                    value = bundle.getString(key);
                }
                catch (MissingResourceException e)
                {
                }
                if (value != null)
                {
                    break;
                }
            }
        }

        if (value == null)
        {
            for (Enumeration enm = loadedBundles.elements(); enm.hasMoreElements();)
            {
                ResourceBundle bundle = (ResourceBundle) enm.nextElement();
                try
                {
                    value = bundle.getString(key);
                }
                catch (MissingResourceException e)
                {
                }

                if (value != null)
                {
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Null or blank keys give null. A key starting with resources/ is used as the path directly;
     * any other key is looked up as the string icon.<key>, so pin reads icon.pin.
     */
    public Image getIcon(String key)
    {
        Image image = null;
        if (key == null || key.trim().length() == 0)
        {
            return image;
        }

        String path = key;
        if (!key.startsWith("resources/"))
        {
            path = getString("icon." + key);
        }
        if (path == null || path.trim().length() == 0)
        {
            return image;
        }
        image = loadIcon(path);
        return image;
    }

    /**
     * The path is split on "/" into section, entry and two more segments. Any missing part gives
     * null.
     */
    private static Image loadIcon(String key)
    {
        // Путь к ресурсу типа resources/plugins/pki_plugin/icons/pin.gif
        StringTokenizer tokenizer = new StringTokenizer(key, "/");
        if (!tokenizer.hasMoreTokens())
        {
            return null;
        }
        // Считывание и поиск конфигурационной секции с именем resources
        ConfigSection res = AppContext.getInstance().lookup(tokenizer.nextToken());
        if (res == null || !tokenizer.hasMoreTokens())
        {
            return null;
        }
        // Поиск записи типа plugins
        ConfigEntry element = res.getEntry(tokenizer.nextToken());
        // Two tokens must remain for the value key. resources/plugins/pki_plugin/icons/pin.gif
        // yields section resources, entry plugins and value key pki_plugin/icons, and the tokens
        // after that are not read.
        if (element == null || tokenizer.countTokens() < 2)
        {
            return null;
        }
        // Загрузка ресурса из записи типа pki_plugin
        return (java.awt.Image) element.getValue(tokenizer.nextToken() + "/" + tokenizer.nextToken());
    }

    /**
     * Uses the same two-stage search as getString but returns the raw object. It prints a stack
     * trace for each loaded bundle that lacks the key; misses in bundles found by name print
     * nothing.
     */
    public Object getObject(String key)
    {

        Object value = null;

        for (Enumeration enm = bundleNames.elements(); enm.hasMoreElements();)
        {
            String bundleName = (String) enm.nextElement();
            ResourceBundle bundle = findBundle(bundleName);
            if (bundle != null)
            {
                try
                {
                    value = bundle.getObject(key);
                }
                catch (MissingResourceException e)
                {
                }
                if (value != null)
                {
                    break;
                }
            }
        }

        if (value == null)
        {
            for (Enumeration enm = loadedBundles.elements(); enm.hasMoreElements();)
            {
                ResourceBundle bundle = (ResourceBundle) enm.nextElement();
                try
                {
                    value = bundle.getObject(key);
                }
                catch (MissingResourceException e)
                {
                    e.printStackTrace();
                }

                if (value != null)
                {
                    break;
                }
            }
        }
        return value;
    }

}
