/*
 * Radio button icon that hands four image resource paths, for selected and unselected in enabled
 * and disabled form, to ImageIconBase.
 */
package com.melrinia.support;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

/**
 * Radio button icon.
 */
public class RadioIcon
        extends com.melrinia.support.ImageIconBase
        implements Serializable, Icon, UIResource {


    private static final String UNSELECTED_ICON_ENABLED_LABEL = "rc/radio.png";                 //$NON-NLS-1$
    private static final String SELECTED_ICON_ENABLED_LABEL   = "rc/radio_on.png";              //$NON-NLS-1$

    private static final String UNSELECTED_ICON_DISABLED_LABEL = "rc/radio_disabled.png";       //$NON-NLS-1$
    private static final String SELECTED_ICON_DISABLED_LABEL   = "rc/radio_on_disabled.png";    //$NON-NLS-1$


    public RadioIcon() {
        // The base constructor is positional: selected-enabled, unselected-enabled,
        // selected-disabled, unselected-disabled, which is not the order the constants are
        // declared in.
        super(SELECTED_ICON_ENABLED_LABEL,   UNSELECTED_ICON_ENABLED_LABEL,
              SELECTED_ICON_DISABLED_LABEL,  UNSELECTED_ICON_DISABLED_LABEL);
    }
}
