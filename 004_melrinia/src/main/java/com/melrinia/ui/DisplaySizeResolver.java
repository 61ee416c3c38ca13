/*
 * Picks a display size from the DWIDTH and DHEIGHT param entries under the config's params
 * element. If either entry is missing, it is first added with the matching initial value, so
 * afterwards the config holds both. The stored size wins only when both sides lie within the given
 * maximum; otherwise the initial size is returned.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.Dimension;

public class DisplaySizeResolver {
    private XmlElement config;

    public DisplaySizeResolver(final XmlElement config) {
        this.config = config;
    }

    /**
     * Example: with init 800x600 and max 1920x1080, stored values 1024 and 768 give 1024x768,
     * while a stored width of 2000 or 0 falls back to 800x600.
     */
    public Dimension resolveSize(Dimension initSize, Dimension maxSize) {
        final int dwidth_init = (int)initSize.getWidth();
        final int dheight_init = (int)initSize.getHeight();
        final int dwidth_max = (int)maxSize.getWidth();
        final int dheight_max = (int)maxSize.getHeight();

        int dwidth_result = 0;
        int dheight_result = 0;

        XmlElement params = config.selectElement("params");
        if(params != null){
            XmlElement dwidth = params.selectElement("param[@NAME=DWIDTH]");
            if(dwidth == null){
                dwidth = new XmlElement("param");
                dwidth.setAttribute("NAME", (Object) "DWIDTH");
                dwidth.setAttribute("VALUE", (Object) new Integer(dwidth_init).toString());
                params.appendChild(dwidth);
            }
            XmlElement dheight = params.selectElement("param[@NAME=DHEIGHT]");
            if(dheight == null){
                dheight = new XmlElement("param");
                dheight.setAttribute("NAME", (Object) "DHEIGHT");
                dheight.setAttribute("VALUE", (Object) new Integer(dheight_init).toString());
                params.appendChild(dheight);
            }
            // A VALUE that is not an integer string makes new Integer throw NumberFormatException.
            dwidth_result = new Integer(dwidth.getAttribute("VALUE"));
            dheight_result = new Integer(dheight.getAttribute("VALUE"));
        }

        if(dwidth_result > 0 && dwidth_result <= dwidth_max
            && dheight_result > 0 && dheight_result <= dheight_max){
            return new Dimension(dwidth_result, dheight_result);
        }
        return initSize;
    }
}
