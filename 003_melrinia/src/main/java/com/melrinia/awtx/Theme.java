package com.melrinia.awtx;

import com.melrinia.util.AppConfig;

import java.awt.Color;
import java.awt.Font;

/**
 * The class contains info about current UI theme:<br>
 * default font, default colors, etc.
 *
 */
public class Theme {

    // Static attributes
    // -----------------------------------------------------------------------------------------------
    /** Instance of current theme */
    private static Theme instance = new Theme();

    // Instance attributes
    // -----------------------------------------------------------------------------------------------
    protected Color selectionColor = new Color(180, 210, 241);
    protected Color borderColor = new Color(183, 183, 183);
    protected Color disabledColor = new Color(153, 153, 153);
    protected Color backgroundColor = new Color(237, 237, 237);
    /**
     * Focus color shares the same Color object as the selection color.
     */
    protected Color focusColor = selectionColor;
    /** Line colors of the vertical separator (e.g. beside a combo box arrow), normal and hovered. */
    public Color separatorColor = borderColor;
    public Color separatorHoverColor = new Color(0x73A8D8);

    protected Font font;


    // Constructor
    // -----------------------------------------------------------------------------------------------
    public Theme() {
        // The font name comes from application configuration, so AppConfig must be usable before
        // the first Theme is built, including the static default instance.
        this.font = new Font(AppConfig.getCurrent().getFontName(), Font.PLAIN, 12);
    }


    // Public methods
    // -----------------------------------------------------------------------------------------------
    public static Theme getInstance() {
        return instance;
    }

    /**
     * Set the instance of current theme.
     */
    public static void setInstance(Theme theme) {
        // Replacing the instance affects only later calls to getInstance; components that already
        // read colors keep them.
        Theme.instance = theme;
    }

    public Font getFont() {
        return this.font;
    }

    public Color getBackgroundColor() { return this.backgroundColor; }
    public Color getBorderColor() { return this.borderColor; }
    public Color getDisabledColor() { return this.disabledColor; }
    public Color getFocusColor() { return this.focusColor; }
    public Color getWhiteColor() { return Color.white; }

}
