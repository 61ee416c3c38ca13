package com.melrinia.ui;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Class to manage access to resources for the application.
 * It loads resources in an order that enables application specific
 * resources to override default resource files.
 *
 * Resources can be added as well from a stream.
 *
 */
public class ResourceManager {
    /**
     * Bundle names are kept instead of bundle objects; each lookup reloads them for the current
     * locale, so setLocale applies to them immediately.
     */
    static Vector bundleNames = new Vector();
    static Hashtable streamBundles = new Hashtable();
    /**
     * Static state is shared by every caller of getInstance.
     */
    static Locale locale = Locale.getDefault();

    static ResourceManager instance = new ResourceManager();

    // cache of ImageHolder objects, one for each resource value
    static Hashtable messageCache = new Hashtable();

    /**
     * Create resource manager.
     */
    ResourceManager() {
        super();
    }

    /**
     * gets an instance of ResourceManager.
     */
    public static ResourceManager getInstance() {
        return instance;
    }

    public synchronized void setLocale(Locale loc) {
        if (loc.equals(locale)) {
            return ;
        }
        // Stores a clone, so later changes to the caller's object cannot affect this manager.
        locale = (Locale)loc.clone();
    }

    public void addBundle(Class cls, String bundle) {
        AccessController.doPrivileged(new ClassNameResolver(this, cls, bundle));
    }


    /**
     * Add a resource bundle. Loads a resource bundle for the locale currently
     * set for this manager.
     */
    public void addBundle(String bundle) {
        // A bundle that fails to load for the current locale is silently not registered, and
        // duplicate names are kept only once.
        if (loadBundle(bundle) == null) {
            return ;
        }
        if (!bundleNames.contains(bundle)) {
            bundleNames.addElement(bundle);
        }
    }

    private ResourceBundle loadBundle(String bundle) {
        ResourceBundle res = null;
        try {
            res = ResourceBundle.getBundle(bundle, locale);
        } catch (MissingResourceException mre) {
        }
        return res;
    }

    /**
     * Add a resource bundle using a stream.
     */
    public void addBundle(String name, InputStream stream) {
        PropertyResourceBundle bundle = null;
        try {
            bundle = new PropertyResourceBundle(stream);
        } catch (IOException e) {
	    e.printStackTrace();
        }
        if (bundle != null) {
            streamBundles.put(name, bundle);
        }
    }

    public void addProperties(String name, Properties props) throws Exception {
        streamBundles.put(name, new PropertiesResourceBundle(this, props));
    }

    public void clear() {
        streamBundles.clear();
        messageCache.clear();
    }

    /**
     * Get a string from the resource bundles. Will search first bundles
     * added with addBundle(), and failing to find the string there will search
     * for it in bundles added added with addBundle(name, inputstream).
     * If not found return null.
     */
    public String getString(String name) {
        // Named bundles are searched first, in the order they were added, and the first hit wins.
        // Stream bundles follow in Hashtable order, which is unspecified, so keys duplicated
        // across stream bundles may resolve to either.
        String ret = null;

        Enumeration e = bundleNames.elements();
        while (e.hasMoreElements()) {
            ResourceBundle res = loadBundle((String)e.nextElement());
            if (res != null) {
                try {
                 ret = res.getString(name);
                } catch (MissingResourceException mre) {
                }
                if (ret != null) {
                    return ret;
                }
            }
        }

        Enumeration elems = streamBundles.elements();
        while (elems.hasMoreElements()) {
            ResourceBundle res = (ResourceBundle)elems.nextElement();
            try {
                ret = res.getString(name);
            } catch (MissingResourceException mre) {
            }
            if (ret != null) {
                break;
            }
        }
        return ret;
    }

    /**
     * Get an ImageHolder bound to a message. The object is created
     * using the resource content as image name and cached by that content.
     */
    public ImageHolder getMessage(String name) {
        return getMessage(ResourceManager.class, name);
    }


    public ImageHolder getMessage(Class c, String name) {
        ImageHolder ret = null;
        String value = getString(name);

        if (value != null) {
            // Loaders are cached by resource value rather than key, so keys with equal values
            // share one loader. A missing key is cached under "empty", and every unknown key then
            // shares the loader built with a null value.
            ret = (ImageHolder)messageCache.get(value);
        } else {
            ret = (ImageHolder)messageCache.get("empty");
        }

        if (ret == null) {
	    ret = new ImageHolder(c, value);
        }

        // store the loader in the cache under its resource value
        if (ret != null) {
            if (value != null) {
                messageCache.put(value, ret);
            } else {
                messageCache.put("empty", ret);
            }
        }

        return ret;
    }

    /**
     * Get an Object from the resource bundles. Will search first bundles
     * added with addBundle(), and failing to find the Object there will search
     * for it in bundles added added with addBundle(name, inputstream).
     * If not found return null.
     */
    public Object getObject(String name) {
        Object ret = null;

        Enumeration e = bundleNames.elements();
        while (e.hasMoreElements()) {
            ResourceBundle res = loadBundle((String)e.nextElement());
            if (res != null) {
                try {
                 ret = res.getObject(name);
                }
                catch(MissingResourceException mre) {}
                if (ret != null) {
                    return ret;
                }
            }
        }

        Enumeration elems = streamBundles.elements();
        while (elems.hasMoreElements()) {
            ResourceBundle res = (ResourceBundle)elems.nextElement();
            try {
                ret = res.getObject(name);
            } catch (MissingResourceException mre) {
                // Unlike getString, a missing key in a stream bundle is printed here, once for
                // each bundle that lacks it.
                mre.printStackTrace();
            }

            if (ret != null) {
                break;
            }
        }
        return ret;
    }

    public boolean hasKey(String name) {
        // Checks bundle names only, not resource keys.
        return streamBundles.containsKey(name) || bundleNames.contains(name);
    }
}
