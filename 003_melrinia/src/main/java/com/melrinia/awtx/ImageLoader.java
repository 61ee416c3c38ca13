package com.melrinia.awtx;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class to load images from various sources.
 */
public class ImageLoader
{
    private Image image;
    private String name = "";

    /**
     * One tracker is shared by every loader, so awaitImage locks it to keep loads from mixing
     * under ID 0; the Canvas serves only as the tracker's component.
     */
    private static MediaTracker tracker = new MediaTracker (new Canvas());

    /**
     * Allocates an <code>ImageLoader</code> without an image.
     */
    public ImageLoader()
    {
    }

    /**
     * Allocates an <code>ImageLoader</code> from the specified
     * image.
     *
     * @param image The image prepared by some other facility.
     */
    public ImageLoader (Image image)
    {
        this.image = image;
    }

    /**
     * Allocates an <code>ImageLoader</code> with the specified name
     * from encoded image bytes.
     * <p>
     * Warning: This method blocks until the image is loaded.
     *
     * @param name Distinct name of image.
     * @param bytes Encoded image data.
     */
    public ImageLoader (String name, byte[] bytes)
    {
        this.name = name;
        loadBytes (bytes);
    }

    /**
     * Allocates an <code>ImageLoader</code> from a named resource.
     * The resource path is used as the image name.
     * <p>
     * Warning: This method blocks until the image is loaded.
     *
     * @param clz Class used to look up the resource.
     * @param path Path of resource.
     */
    public ImageLoader (Class clz, String path)
    {
        // A null path becomes "" so getName never returns null for this constructor.
        name = (path == null) ? "" : path;
        loadResource (clz, name);
    }

    /**
     * Returns the currently loaded image.
     *
     * @return The currently loaded image.
     */
    public Image getImage()
    {
        return image;
    }

    /**
     * Returns the name of the current image.
     *
     * @return The name of the current image, or the empty
     *  string, if no name was set.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Replaces the current image with the specified image.
     * <p>
     * Warning: This method blocks until the new image is ready.
     *
     * @param name Distinct name of image.
     * @param image The new image.
     */
    public void replaceImage (String name, Image image)
    {
        this.name = name;
        this.image = image;
        awaitImage();
    }

    /**
     * Failures, including a missing resource, are only printed; the image then stays null and no
     * exception reaches the caller.
     */
    private void loadResource (Class clz, String path)
    {
        InputStream in = null;
        ByteArrayOutputStream baos = null;

        try {
            in = clz.getResourceAsStream (path);
            if (in == null) {
                throw new IOException ("No resource found for " + path);
            }

            baos = new ByteArrayOutputStream();

            int b;
            // Reads one byte at a time until read returns -1 at end of stream.
            while ((b = in.read()) >= 0) {
                baos.write (b);
            }

            in.close();
            in = null;

            byte bytes[] = baos.toByteArray();

            baos.close();
            baos = null;

            // Decoding is done from the collected bytes, so it runs only after the whole resource
            // has been read.
            loadBytes (bytes);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadBytes (byte[] bytes)
    {
        Toolkit tk = Toolkit.getDefaultToolkit();
        image = tk.createImage (bytes);

        awaitImage();
    }

    /**
     * Blocks until the image is fully loaded; an error or interrupt leaves image null, so callers
     * must check getImage for null.
     */
    private void awaitImage()
    {
        try {
            synchronized (tracker) {
                tracker.addImage (image, 0);
                tracker.waitForID (0);
                // The error is read first; the image is then removed, so a failed load does not
                // stay registered on the shared tracker.
                boolean failed = tracker.isErrorID (0);
                tracker.removeImage (image, 0);

                if (failed) {
                    image = null;
                }
            }
        }
        catch (InterruptedException e) {
            // The interrupt status is not restored here.
            image = null;
        }
    }
}
