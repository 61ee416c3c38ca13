/*
 * Swing look and feel built on Metal: the constructor sets an AppConfig theme and an image cache,
 * and the init methods then fill UIDefaults with custom borders, icons, colors, fonts, slider
 * images and UI delegate class names. Component and class defaults are added after Metal's own, so
 * each key listed here replaces Metal's value for that key, while system colors are built only
 * from the current theme's getters. Slider thumbs and tracks are loaded from images under an rc/
 * prefix, and disabled ImageIcons are made through the image cache.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;
import com.melrinia.util.LafBorders;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class MelriniaLookAndFeel extends MetalLookAndFeel
{

    public MelriniaLookAndFeel()
    {
        // Backs createDisabledIcon; the arguments are passed through as given.
        imageCache = new ImageCache(true, 70);
        // The theme must be in place before the init methods run, because many defaults below read
        // colors and fonts from Metal's current theme getters.
        setCurrentTheme(new AppConfig());
    }

    public void initialize()
    {
        super.initialize();
        UiInitializer.install();
    }

    /**
     * Non-native and supported everywhere, so UIManager accepts it on any platform without an
     * UnsupportedLookAndFeelException.
     */
    public boolean isNativeLookAndFeel()
    {
        return false;
    }

    public boolean isSupportedLookAndFeel()
    {
        return true;
    }

    public String getDescription()
    {
        return "Demo Corp. Look&Feel";
    }

    public String getID()
    {
        return "Demo";
    }

    public String getName()
    {
        return "Demo";
    }

    protected void initComponentDefaults(UIDefaults uidefaults)
    {
        // Metal's defaults are filled first, so each key below overrides Metal's value for the
        // same key.
        super.initComponentDefaults(uidefaults);
        UIResource buttonBorder = LafBorders.getButtonBorder();
        UIResource textFieldBorder = LafBorders.getTextFieldBorder();
        UIResource scrollPaneBorder = LafBorders.getScrollPaneBorder();
        UIResource comboBoxBorder = LafBorders.getComboBoxBorder();
        UIResource progressBarBorder = LafBorders.getProgressBarBorder();
        UIResource checkBoxIcon = Icons.checkBoxIcon();
        UIResource radioButtonIcon = Icons.radioButtonIcon();
        UIResource treeCollapsedIcon = Icons.treeCollapsedIcon();
        UIResource treeExpandedIcon = Icons.treeExpandedIcon();
        UIResource treeClosedIcon = Icons.treeClosedIcon();
        UIResource treeOpenIcon = Icons.treeOpenIcon();
        UIResource errorIcon = Icons.errorIcon();
        UIResource informationIcon = Icons.informationIcon();
        UIResource warningIcon = Icons.warningIcon();
        UIResource questionIcon = Icons.questionIcon();
        UIResource splitPaneDividerBorder = LafBorders.getSplitPaneDividerBorder();
        // Keys and values alternate; putDefaults reads them in pairs, so dropping one entry would
        // shift every later pair. A null value, as for MenuBar.border, TextComponent.border,
        // TextArea.border and Viewport.border, removes that key, so Metal's setting for it no
        // longer applies. The focus input map makes SPACE and ENTER both press and release a
        // button. Each slider track key receives a two-element Border array from loadSliderTracks,
        // and each thumb key a SliderThumbIcon.
        Object aobj[] = {
            "Button.border", buttonBorder, "Button.textShiftOffset", new Integer(1), "Button.margin", new InsetsUIResource(2, 2, 2, 2), "Button.focusInputMap", new javax.swing.UIDefaults.LazyInputMap(new Object[] {
                "SPACE", "pressed", "released SPACE", "released", "ENTER", "pressed", "released ENTER", "released"
            }), "CheckBox.icon", checkBoxIcon, "CheckBox.select", new ColorUIResource(10, 10, 155), "ComboBox.border", comboBoxBorder, "ComboBox.disabledBackground", AppConfig.getCurrent().getControlDisabled(), "ComboBox.font",
            AppConfig.getCurrent().getUserTextFont(), "ComboBox.background", getWindowBackground(), "List.font", AppConfig.getCurrent().getUserTextFont(), "List.background", getWindowBackground(), "MenuBar.background",
            uidefaults.get("control"), "MenuBar.border", null, "Menu.borderPainted", Boolean.FALSE, "Menu.useMenuBarBackgroundForTopLevel", Boolean.FALSE, "Menu.background", new ColorUIResource(255, 255, 255), "MenuItem.background",
            new ColorUIResource(255, 255, 255), "MenuItem.borderPainted", Boolean.FALSE, "PopupMenu.border", new LineBorder(Color.GRAY), "PopupMenu.background", new ColorUIResource(255, 255, 255), "ProgressBar.border",
            progressBarBorder, "RadioButton.icon", radioButtonIcon, "RadioButton.select", new ColorUIResource(10, 10, 155), "ScrollBar.background", getWindowBackground(), "ScrollBar.width", new Integer(13), "ScrollPane.border",
            scrollPaneBorder, "ScrollPane.background", AppConfig.getCurrent().getWindowBackground(), "SplitPane.dividerSize", new Integer(4), "SplitPaneDivider.border", splitPaneDividerBorder, "TabbedPane.selectedTabPadInsets",
            new InsetsUIResource(1, 1, 1, 1), "TabbedPane.font", AppConfig.getCurrent().getUserTextFont(), "TextComponent.border", null, "TextArea.inactiveBackground", AppConfig.getCurrent().getControlDisabled(),
            "TextArea.disabledBackground", AppConfig.getCurrent().getControlDisabled(), "TextArea.margin", new Insets(0, 0, 0, 0), "TextArea.border", null, "TextField.border", textFieldBorder, "TextField.inactiveBackground",
            AppConfig.getCurrent().getControlDisabled(), "TextField.margin", new Insets(0, 0, 0, 0), "FormattedTextField.border", textFieldBorder, "PasswordField.border", textFieldBorder, "PasswordField.inactiveBackground", AppConfig.getCurrent().getControlDisabled(),
            "PasswordField.margin", new Insets(0, 0, 0, 0), "OptionPane.errorIcon", errorIcon, "OptionPane.informationIcon", informationIcon, "OptionPane.warningIcon", warningIcon, "OptionPane.questionIcon", questionIcon, "TableHeader.background",
            new ColorUIResource(0xffffff), "Table.scrollPaneBorder", scrollPaneBorder, "ToggleButton.select", new ColorUIResource(213, 222, 229), "Tree.font", AppConfig.getCurrent().getUserTextFont(), "Tree.expandedIcon", treeExpandedIcon,
            "Tree.collapsedIcon", treeCollapsedIcon, "Tree.closedIcon", treeClosedIcon, "Tree.openIcon", treeOpenIcon, "Tree.leftChildIndent", new Integer(7), "Tree.rightChildIndent", new Integer(10), "Tooltip.font",
            AppConfig.getCurrent().getUserTextFont(), "Viewport.border", null, "Slider.southThumb", loadSliderThumb("Slider.southThumbs.png"), "Slider.southThumb.small", loadSliderThumb("Slider.southThumbs.small.png"),
            "Slider.eastThumb", loadSliderThumb("Slider.eastThumbs.png"), "Slider.eastThumb.small", loadSliderThumb("Slider.eastThumbs.small.png"), "Slider.northThumb", loadSliderThumb("Slider.northThumbs.png"),
            "Slider.northThumb.small", loadSliderThumb("Slider.northThumbs.small.png"), "Slider.roundThumb", loadSliderThumb("Slider.roundThumbs.png"), "Slider.roundThumb.small", loadSliderThumb("Slider.roundThumbs.small.png"),
            "Slider.westThumb", loadSliderThumb("Slider.westThumbs.png"), "Slider.westThumb.small", loadSliderThumb("Slider.westThumbs.small.png"), "Slider.tickColor", new ColorUIResource(0x808080), "Slider.focusInsets",
            new Insets(0, 0, 0, 0), "Slider.verticalTracks", loadSliderTracks("Slider.verticalTracks.png", new Insets(4, 5, 4, 0), 2, true), "Slider.horizontalTracks", loadSliderTracks("Slider.horizontalTracks.png", new Insets(5, 4, 0, 4), 2, false), "Spinner.editorBorder", textFieldBorder, "Spinner.editorBorderPainted", new Boolean(true), "Spinner.inactiveBackground",
            AppConfig.getCurrent().getControlDisabled()
        };
        // Stores every pair in one call.
        uidefaults.putDefaults(aobj);
    }

    protected void initClassDefaults(UIDefaults uidefaults)
    {
        super.initClassDefaults(uidefaults);
        // Maps UI class IDs to delegate class names, which Swing loads when a component first asks
        // for its UI; entries such as MelriniaChoiceButtonUI or LinkButtonUI add IDs standard
        // Swing does not use, and SplitPaneUI goes back to the Basic delegate by name.
        Object aobj[] = {
            "MelriniaChoiceButtonUI", MelriniaChoiceButtonUI.class.getName(), "ButtonUI", MelriniaButtonUI.class.getName(), "MenuItemUI", CustomMenuItemUI.class.getName(), "ScrollBarUI", ButtonOwner.class.getName(), "TextFieldUI", BorderedTextFieldUI.class.getName(), "MelriniaTextFieldUI",
            BorderedTextFieldUI.class.getName(), "DirectoryChooserUI", FileTree.class.getName(), "PasswordFieldUI", MelriniaPasswordFieldUI.class.getName(), "ComboBoxUI", MelriniaComboBoxUI.class.getName(), "MelriniaAutocompleteTextFieldUI", MelriniaAutocompleteTextFieldUI.class.getName(), "ProgressBarUI",
            MelriniaProgressBarUI.class.getName(), "SeparatorUI", MelriniaSeparatorUI.class.getName(), "ScrollPaneUI", MelriniaScrollPaneUI.class.getName(), "SliderUI", MelriniaSliderUI.class.getName(), "SpinnerUI", MelriniaSpinnerUI.class.getName(), "SplitPaneUI",
            "javax.swing.plaf.basic.BasicSplitPaneUI", "CheckBoxUI", MelriniaCheckBoxUI.class.getName(), "RadioButtonUI", MelriniaRadioButtonUI.class.getName(), "TabbedPaneUI", MelriniaTabbedPaneUI.class.getName(), "LinkButtonUI", MelriniaLinkButtonUI.class.getName(), "TextAreaUI",
            MelriniaTextAreaUI.class.getName(), "TextPaneUI", MelriniaTextPaneUI.class.getName(), "TableHeaderUI", MelriniaTableHeaderUI.class.getName(), "TableUI", MelriniaTableUI.class.getName()
        };
        uidefaults.putDefaults(aobj);
    }

    protected void initSystemColorDefaults(UIDefaults uidefaults)
    {
        // Metal's own system colors are never loaded, since super is not called; every key here
        // comes from the current theme, and controlLtHighlight reuses the controlHighlight color.
        Object aobj[] = {
            "desktop", getDesktopColor(), "activeCaption", getWindowTitleBackground(), "activeCaptionText", getWindowTitleForeground(), "activeCaptionBorder", getPrimaryControlShadow(), "inactiveCaption", getWindowTitleInactiveBackground(), "inactiveCaptionText",
            getWindowTitleInactiveForeground(), "inactiveCaptionBorder", getControlShadow(), "window", getWindowBackground(), "windowBorder", getControl(), "windowText", getUserTextColor(), "menu",
            getMenuBackground(), "menuText", getMenuForeground(), "text", getWindowBackground(), "textText", getUserTextColor(), "textHighlight", getTextHighlightColor(), "textHighlightText",
            getHighlightedTextColor(), "textInactiveText", getInactiveSystemTextColor(), "control", getControl(), "controlText", getControlTextColor(), "controlHighlight", getControlHighlight(), "controlLtHighlight",
            getControlHighlight(), "controlShadow", getControlShadow(), "controlDkShadow", getControlDarkShadow(), "scrollbar", getControl(), "info", getPrimaryControl(), "infoText",
            getPrimaryControlInfo()
        };
        // Steps by two so each key at i pairs with its value at i + 1; the array holds 26 complete
        // pairs.
        for(int i = 0; i < aobj.length; i += 2)
            uidefaults.put(aobj[i], aobj[i + 1]);

    }

    /**
     * Adds the rc/ prefix to the file name and wraps the loaded image in a SliderThumbIcon.
     */
    private Object loadSliderThumb(String s)
    {
        Image image = BorderPainter.loadIcon((new StringBuilder()).append("rc/").append(s).toString()).getImage();
        return new SliderThumbIcon(image, 6, true);
    }

    // Splits the strip image into count parts, one border per part
    private Object loadSliderTracks(String s, Insets insets, int count, boolean vertical)
    {
        BufferedImage abufferedimage[] = SliderThumbIcon.splitImage(BorderPainter.loadIcon((new StringBuilder()).append("rc/").append(s).toString()).getImage(), count, vertical);
        Border aborder[] = new Border[count];
        // Each part gets the same insets object for both inset arguments of its ImageBorder; the
        // result has count borders, so count 2 yields a two-border array.
        for(int j = 0; j < count; j++)
        {
            Insets insets1 = insets;
            Insets insets2 = insets1;
            aborder[j] = new ImageBorder(abufferedimage[j], insets1, insets2, true);
        }

        return aborder;
    }

    public Icon createDisabledIcon(JComponent jcomponent, Icon icon)
    {
        // Only ImageIcon images can go through the cache; any other icon falls back to Metal's
        // getDisabledIcon.
        if(icon instanceof ImageIcon)
        {
            Image image = ((ImageIcon)icon).getImage();
            Image image1 = imageCache.toDisabled(image);
            return new ImageIcon(image1);
        } else
        {
            return super.getDisabledIcon(jcomponent, icon);
        }
    }

    /**
     * Returns the single static ComponentAlignment created at class load, shared by all callers.
     */
    public static final ComponentAlignment getSharedDefaults()
    {
        return sharedDefaults;
    }

    private final ImageCache imageCache;
    private static ComponentAlignment sharedDefaults = new ComponentAlignment();

}
