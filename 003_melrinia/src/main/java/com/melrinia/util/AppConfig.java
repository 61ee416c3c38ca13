package com.melrinia.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * application Metal theme
 */
public class AppConfig extends DefaultMetalTheme {
    
    /**
     * The default theme is built when the class loads, so the font scan in the constructor runs
     * then, before startTime is set. setCurrent stores whatever it is given, including null.
     */
    private static AppConfig current = new AppConfig();
    /**
     * Fallback family, assigned before the constructor body runs; the constructor switches it to
     * Arial when that font is installed.
     */
    private String fontName = "SansSerif";
    
    public static AppConfig getCurrent() {
        return current;
    }
    
    public static void setCurrent(AppConfig theme) {
        current = theme;
    }
    
    /**
     * app startup time
     */
    public static final int startTime = (int)System.currentTimeMillis();
    
    /**
     * 0x000000
     */
    protected ColorUIResource black;
    /**
     * 0xffffff
     */
    protected ColorUIResource white;
    
    /**
     * 0x838383
     */
    protected ColorUIResource primary1;
    /**
     * 0xb4d2f1
     */
    protected ColorUIResource primary2;
    /**
     * 0xbedcfb
     */
    protected ColorUIResource primaryLight;
    /**
     * 0xc9e3ff
     */
    protected ColorUIResource primary3;
    
    /**
     * 0xb7b7b7
     */
    protected ColorUIResource secondary1;
    /**
     * 0xc5c5c5
     */
    protected ColorUIResource secondary2;
    /**
     * 0xededed
     */
    protected ColorUIResource secondary3;
    
    /**
     * 0xe7e7e7
     */
    protected ColorUIResource disabledColor;
    
    /**
     * 0xb4d2f1
     */
    protected ColorUIResource selectionColor;
    /**
     * 0x000000
     */
    protected ColorUIResource selectedTextColor;
    
    /**
     * bold, 12
     */
    protected FontUIResource controlTextFont;
    /**
     * plain, 12
     */
    protected FontUIResource systemTextFont;
    /**
     * bold, 12
     */
    protected FontUIResource boldTextFont;
    /**
     * plain, 12
     */
    protected FontUIResource userTextFont;
    /**
     * plain, 10
     */
    protected FontUIResource subTextFont;
    
    /**
     * The mono font is fixed to the Monospaced logical font and does not follow fontName.
     */
    protected FontUIResource monoFont = new FontUIResource(new Font("Monospaced", Font.PLAIN, 12));
    
    protected Image largeIcon;
    protected Image smallIcon;
    
    /**
     * Builds the theme with no icons.
     */
    public AppConfig() {
        this(null, null);
    }
    
    public AppConfig(Image largeIcon) {
        this(largeIcon, null);
    }
    
    /**
     * Colours and fonts are wrapped as UI resources, which Swing treats as look-and-feel defaults
     * that can be replaced when the theme changes.
     */
    public AppConfig(Image largeIcon, Image smallIcon) {
        this.black = new ColorUIResource(Color.black);
        this.white = new ColorUIResource(Color.white);
        
        this.primary1 = new ColorUIResource(0x838383);
        this.primary2 = new ColorUIResource(0xb4d2f1);
        this.primaryLight = new ColorUIResource(0xbedcfb);
        this.primary3 = new ColorUIResource(0xc9e3ff);
        
        this.secondary1 = new ColorUIResource(0xb7b7b7);
        this.secondary2 = new ColorUIResource(0xc5c5c5);
        this.secondary3 = new ColorUIResource(0xededed);
        
        this.disabledColor = new ColorUIResource(0xe7e7e7);
        // Selection and selected-text colours share the primary2 and black instances rather than
        // holding their own values.
        this.selectionColor = primary2;
        this.selectedTextColor = black;
        
        this.largeIcon = largeIcon;
        this.smallIcon = smallIcon;
        
       
        // Looks for an exact face name of Arial across the whole installed font list, and does so
        // on every construction.
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts(); 
        for (Font font : fonts) {
            if (font.getFontName().equals("Arial")) {
                fontName = "Arial";
                break;
            }
        }
        
        // These fonts depend on fontName, so they must be built after the scan above.
        this.controlTextFont = new FontUIResource(new Font(fontName, Font.BOLD, 12));
        this.systemTextFont = new FontUIResource(new Font(fontName, Font.PLAIN, 12));
        this.boldTextFont = new FontUIResource(new Font(fontName, Font.BOLD, 12));
        this.userTextFont = new FontUIResource(new Font(fontName, Font.PLAIN, 12));
        // The sub-text font is two points smaller than the rest: 10 against 12.
        this.subTextFont = new FontUIResource(new Font(fontName, Font.PLAIN, 10));
    }
    
    public String getFontName() {
        return fontName;
    }
    
    @Override
    protected ColorUIResource getWhite() {
        return white;
    }
    
    @Override
    protected ColorUIResource getBlack() {
        return black;
    }
    
    @Override
    protected ColorUIResource getPrimary1() {
        return primary1;
    }
    
    @Override
    protected ColorUIResource getPrimary2() {
        return primary2;
    }
    
    @Override
    protected ColorUIResource getPrimary3() {
        return primary3;
    }
    
    @Override
    protected ColorUIResource getSecondary1() {
        return secondary1;
    }
    
    @Override
    protected ColorUIResource getSecondary2() {
        return secondary2;
    }
    
    @Override
    protected ColorUIResource getSecondary3() {
        return secondary3;
    }
    
    protected ColorUIResource getDisabledColor() {
        return disabledColor;
    }
    
    protected ColorUIResource getSelectedTextColor() {
        return selectedTextColor;
    }
    
    protected ColorUIResource getSelectionColor() {
        return selectionColor;
    }
        
    @Override
    public FontUIResource getControlTextFont() {
        return controlTextFont;
    }
    
    @Override
    public FontUIResource getSystemTextFont() {
        return systemTextFont;
    }
    
    @Override
    public FontUIResource getUserTextFont() {
        return userTextFont;
    }
    
    /**
     * Menus share the user text font, and window titles share the control text font.
     */
    @Override
    public FontUIResource getMenuTextFont() {
        return userTextFont;
    }
    
    @Override
    public FontUIResource getWindowTitleFont() {
        return controlTextFont;
    }
    
    @Override
    public FontUIResource getSubTextFont() {
        return subTextFont;
    }
    
    public Font getMonoFont() {
        return monoFont;
    }
    
    /**
     * The derived getters go through the protected getters rather than the fields. A subclass
     * overriding getPrimary2 thus changes the focus, desktop and primary control shadow colours,
     * but not the selection colour, which holds its own reference.
     */
    @Override
    public ColorUIResource getFocusColor() {
        return getPrimary2();
    }
    
    @Override
    public ColorUIResource getDesktopColor() {
        return getPrimary2();
    }
    
    /**
     * Returns the default color for control panels with format-- r=237, g=237, b=237.
     */
    @Override
    public ColorUIResource getControl() {
        // Control panels use secondary3, the same shade as menus and inactive window titles.
        return getSecondary3();
    }
    
    /**
     * Returns the default color for shadowed control part panels with format-- r=197, g=197, b=197.
     */
    @Override
    public ColorUIResource getControlShadow() {
        return getSecondary2();
    }
    
    /**
     * Returns the default color for dark shadowed control part panels with format-- r=183, g=183, b=183.
     */
    @Override
    public ColorUIResource getControlDarkShadow() {
        return getSecondary1();
    }
    
    /**
     * Returns the default color for text of the control parts with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getControlInfo() {
        return getBlack();
    }
    
    /**
     * Returns the default color for the highlighted part on control panels with format-- r=255, g=255, b=255.
     */
    @Override
    public ColorUIResource getControlHighlight() {
        return getWhite();
    }
    
    /**
     * Returns the default color for disabled control parts with format-- r=231, g=231, b=231.
     */
    @Override
    public ColorUIResource getControlDisabled() {
        // Disabled controls use their own disabledColor rather than one of the secondary shades.
        return getDisabledColor();
    }
    
    /**
     * Returns the default color for the primary control parts with format-- r=201, g=227, b=255.
     */
    @Override
    public ColorUIResource getPrimaryControl() {
        return getPrimary3();
    }
    
    /**
     * Returns the default color for shadowed part of primary control parts with format-- r=180, g=210, b=241.
     */
    @Override
    public ColorUIResource getPrimaryControlShadow() {
        return getPrimary2();
    }
    
    /**
     * Returns the default color for dark shadowed primary control parts with format-- r=131, g=131, b=131.
     */
    @Override
    public ColorUIResource getPrimaryControlDarkShadow() {
        return getPrimary1();
    }
    
    /**
     * Returns the default color for primary control text with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getPrimaryControlInfo() {
        return getBlack();
    }
    
    /**
     * Returns the default color for highlight part of primary control with format-- r=255, g=255, b=255.
     */
    @Override
    public ColorUIResource getPrimaryControlHighlight() {
        return getWhite();
    }
    
    /**
     * Returns the default color for system text with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getSystemTextColor() {
        return getBlack();
    }
    
    /**
     * Returns the default color for control  text with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getControlTextColor() {
        return getBlack();
    }
    
    /**
     * Returns the default color for inactive control  text with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getInactiveControlTextColor() {
        return getBlack();
    }
    
    /**
     * Returns the default color for inactive system text with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getInactiveSystemTextColor() {
        return getBlack();
    }
    
    /**
     * Returns the default color for user text with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getUserTextColor() {
        return getBlack();
    }
    
    /**
     * Returns the default color for text highlights with format-- r=180, g=210, b=241.
     */
    @Override
    public ColorUIResource getTextHighlightColor() {
        return getSelectionColor();
    }
    
    /**
     * Returns the default color for highlighted text with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getHighlightedTextColor() {
        return getSelectedTextColor();
    }
    
    /**
     * Returns the default color for input or output text with format-- r=0, g=0, b=0.
     */
    public ColorUIResource getDefaultTextColor() {
        return getBlack();
    }
    
    /**
     * The subclass should override this method when desired.
     *
     */
    @Override
    public ColorUIResource getWindowBackground() {
        return getWhite();
    }
    
    /**
     * The subclass should override this method when desired.
     *
     */
    @Override
    public ColorUIResource getWindowTitleBackground() {
        return getPrimary3();
    }
    
    /**
     * The subclass should override this method when desired.
     *
     */
    @Override
    public ColorUIResource getWindowTitleForeground() {
        return getBlack();
    }
    
    /**
     * The subclass should override this method when desired.
     *
     */
    @Override
    public ColorUIResource getWindowTitleInactiveBackground() {
        return getSecondary3();
    }
    
    /**
     * The subclass should override this method when desired.
     *
     */
    @Override
    public ColorUIResource getWindowTitleInactiveForeground() {
        return getBlack();
    }
    
    /**
     * Returns the menu background color with format-- r=237, g=237, b=237.
     */
    @Override
    public ColorUIResource getMenuBackground() {
        return getSecondary3();
    }
    
    /**
     * Returns the menu foreground color with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getMenuForeground() {
        return getBlack();
    }
    
    /**
     * Returns the background color on selected menu with format-- r=180, g=210, b=241.
     */
    @Override
    public ColorUIResource getMenuSelectedBackground() {
        return getSelectionColor();
    }
    
    /**
     * Returns the color of text on a selected menu with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getMenuSelectedForeground() {
        return getSelectedTextColor();
    }
    
    /**
     * Returns the color of text on a disabled menu with format-- r=197, g=197, b=197.
     */
    @Override
    public ColorUIResource getMenuDisabledForeground() {
        // Disabled menu text reuses the control shadow shade, secondary2.
        return getSecondary2();
    }
    
    /**
     *  Returns the background color of menu separater with format-- r=255, g=255, b=255.
     */
    @Override
    public ColorUIResource getSeparatorBackground() {
        return getWhite();
    }
    
    /**
     *  Returns the foreground color of menu separater with format-- r=131, g=131, b=131.
     */
    @Override
    public ColorUIResource getSeparatorForeground() {
        return getPrimary1();
    }
    
    /**
     * Returns the menu accelerator color with format-- r=131, g=131, b=131.
     */
    @Override
    public ColorUIResource getAcceleratorForeground() {
        return getPrimary1();
    }
    
    /**
     *  Returns the color of accelerator on the selected menu item with format-- r=0, g=0, b=0.
     */
    @Override
    public ColorUIResource getAcceleratorSelectedForeground() {
        return getBlack();
    }
    
    /**
     * Both icons are null when the theme is built by a constructor that omits them.
     */
    public Image getLargeIcon() {
        return largeIcon;
    }
    
    public Image getSmallIcon() {
        return smallIcon;
    }
}
