package com.melrinia.util;

import javax.swing.UIDefaults;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The icons of the Melrinia look and feel: the tree and dialog icons come from rc/ beside this
 * class; the check box and radio button icons, and the warning icon (no image of its own ships),
 * are Metal's.
 */
final class LafIcons {

    private LafIcons() {
    }

    static UIResource getCheckBoxIcon() {
        return (UIResource) MetalIconFactory.getCheckBoxIcon();
    }

    static UIResource getRadioButtonIcon() {
        return (UIResource) MetalIconFactory.getRadioButtonIcon();
    }

    static UIResource getTreeCollapsedIcon() {
        return new BorderIcon(true);
    }

    static UIResource getTreeExpandedIcon() {
        return new BorderIcon(false);
    }

    static UIResource getTreeClosedIcon() {
        return load("folder.gif");
    }

    static UIResource getTreeOpenIcon() {
        return load("folder_in.gif");
    }

    static UIResource getErrorIcon() {
        return load("error.gif");
    }

    static UIResource getInformationIcon() {
        return load("information.gif");
    }

    static UIResource getWarningIcon() {
        UIDefaults.LazyValue warn = (UIDefaults.LazyValue) MetalLookAndFeel.makeIcon(MetalLookAndFeel.class,
                "icons/Warn.gif");
        return (UIResource) warn.createValue(null);
    }

    static UIResource getQuestionIcon() {
        return load("question.gif");
    }

    private static UIResource load(String fileName) {
        return new IconUIResource(SwingPainter.loadIcon("rc/" + fileName));
    }
}
