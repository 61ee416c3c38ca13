package com.melrinia.patch.transform;

import java.util.Hashtable;

/**
 * List of transformations.
 * Provides methods for manipulating and detecting of a transformation by its extension
 */
public class TransformList
{
    /** stores a transform by its extension */
    private Hashtable transformsByExtension;

    /** default transform */
    private Transform defaultTransform;

    public TransformList(Transform transform)
    {
        // Unknown or empty extensions fall back to defaultTransform.
        transformsByExtension = new Hashtable();
        defaultTransform = null;

        defaultTransform = transform;
    }

    /**
     * Gets a default transform
     */
    public Transform getDefaultTransform()
    {
        return defaultTransform;
    }

    /**
     * Adds a transform to the list
     */
    public void addTransform(String extension, Transform transform)
    {
        transformsByExtension.put(extension, transform);
    }

    /**
     * Gets a transform by its extension
     */
    public Transform getTransform(String extension)
    {
        // Null or empty extension always means the default transform.
        if (extension == null || extension.length() == 0)
        {
            return defaultTransform;
        }

        Object transform;

        if ((transform = transformsByExtension.get(extension)) != null)
        {
            return (Transform) transform;
        }

        return defaultTransform;
    }

    /**
     * Creates filename by its extension
     */
    public String constructName(String filename, String extension)
    {
        /* do not design an extension for default transforms */
        if (extension == null || extension.length() == 0 || !transformsByExtension.containsKey(extension))
        {
            return filename;
        }

        // An empty filename throws StringIndexOutOfBoundsException here.
        char chr = filename.charAt(filename.length() - 1);

        // A trailing separator stays last: "dir/" with "jjd" becomes "dir.jjd/".
        return ((chr == '/' || chr == '\\') ?
            /* preserve separator at the end */
            (filename.substring(0, filename.length() - 1) + "." + extension + chr) :
            (filename + "." + extension));
    }

    /**
     * Creates filename without its extension
     *
     * If no file extension recognized, or non-presented extension, return 'filename'
     */
    public String deconstructName(String filename)
    {
        /* skip slash at the end */
        int len = filename.length() - 1;
        // A trailing slash is excluded from the extension search and restored after stripping.
        char chr = filename.charAt(len);

        String slash = "";

        if (chr == '/' || chr == '\\')
        {
            len--;
            slash = new StringBuilder().append(chr).toString();
        }

        /* find the beginning of the extension */
        int pos = filename.lastIndexOf('.', len);
        if (pos == -1 || pos == len)
        {
            return filename;
        }

        // "a.jjd/" yields "jjd" and returns "a/" if jjd is registered.
        String extension = filename.substring(pos + 1, len + 1);

        /* recognize it */
        if (!transformsByExtension.containsKey(extension))
        {
            // Unregistered extensions are part of the name, so the filename is returned unchanged.
            return filename;
        }

        filename = filename.substring(0, pos);
        filename += slash;

        return filename;
    }

    /**
     * Detects a transformation neccessary to process a given file
     */
    public Transform detectTransform(String filename)
    {
        /* skip slash at the end */
        int len = filename.length() - 1;
        char chr = filename.charAt(len);

        if (chr == '/' || chr == '\\')
        {
            len--;
        }

        /* find the beginning of the extension */
        int pos = filename.lastIndexOf('.', len);
        if (pos == -1 || pos == len)
        {
            return defaultTransform;
        }

        String extension = filename.substring(pos + 1, len + 1);
        // Unregistered extensions fall back to the default transform inside getTransform.
        return getTransform(extension);
    }
} // TransformList
