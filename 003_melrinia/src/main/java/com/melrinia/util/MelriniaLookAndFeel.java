/*
 * Customises Swing's Metal look and feel by installing an AppConfig theme and overriding Metal's
 * UI delegate classes, system colours and component defaults. Swing builds the defaults table in
 * the order initClassDefaults, initSystemColorDefaults, initComponentDefaults, so component
 * defaults can read system colours such as "control" that were already stored. Component defaults
 * take borders and icons from LafBorders and LafIcons, and take slider images from "rc/" resources
 * that are cut into slices. On macOS, a final pass moves the Ctrl text shortcuts to the Command
 * key. Disabled image icons are greyed through a single shared filter.
 */
package com.melrinia.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * This class implements a look&feel for the application
 */
public class MelriniaLookAndFeel extends MetalLookAndFeel {

    private static final long serialVersion = 3432572654217184358L;

    /**
     * Built once and reused by getDisabledIcon for every ImageIcon, so greying an icon never
     * creates a new filter; the first argument evaluates to true.
     */
    private final TransparentGrayFilter disabledImageFilter = new TransparentGrayFilter(!false, 70);

    /**
     * setCurrentTheme is static on MetalLookAndFeel, so this replaces the theme for the whole
     * Metal family, and the theme getters used in the default tables below, such as
     * getWindowBackground, read from it.
     */
    public MelriniaLookAndFeel() {
        setCurrentTheme(new AppConfig());
    }

    @Override
    public void initialize() {
        // Metal's own setup runs first, and LafResources.install runs only after that base
        // initialization has finished.
        super.initialize();
        LafResources.install();
    }

    @Override
    public boolean isNativeLookAndFeel() {
        // Returning true lets UIManager.setLookAndFeel accept this look and feel on every
        // platform, while false here marks it as not matching the host system's native look.
        return false;
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Example Ltd. Look&Feel";
    }

    @Override
    public String getID() {
        return "Melrinia";
    }

    @Override
    public String getName() {
        return "Example";
    }

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        // The Metal defaults are loaded first, so any key repeated in the array below replaces
        // Metal's value and all other Metal keys stay in place.
        super.initComponentDefaults(table);
        // Each border and icon is fetched once into a local so keys can share one instance; for
        // example, textFieldBorder serves TextField, FormattedTextField, PasswordField and the
        // Spinner editor, and scrollPaneBorder serves ScrollPane and Table.scrollPaneBorder.
        UIResource buttonBorder = LafBorders.getButtonBorder();
        UIResource textFieldBorder = LafBorders.getTextFieldBorder();
        UIResource scrollPaneBorder = LafBorders.getScrollPaneBorder();
        UIResource comboBoxBorder = LafBorders.getComboBoxBorder();
        UIResource progressBorder = LafBorders.getProgressBarBorder();
        UIResource checkboxIcon = LafIcons.getCheckBoxIcon();
        UIResource radioIcon = LafIcons.getRadioButtonIcon();
        UIResource treeCollapsedIcon = LafIcons.getTreeCollapsedIcon();
        UIResource treeExpandedIcon = LafIcons.getTreeExpandedIcon();
        UIResource treeLeaf = LafIcons.getTreeClosedIcon();
        UIResource treeOpen = LafIcons.getTreeOpenIcon();
        UIResource errorIcon = LafIcons.getErrorIcon();
        UIResource infoIcon = LafIcons.getInformationIcon();
        UIResource warningIcon = LafIcons.getWarningIcon();
        UIResource confirmIcon = LafIcons.getQuestionIcon();
        UIResource splitBorder = LafBorders.getSplitPaneDividerBorder();

        // Entries alternate key and value, and putDefaults reads them in pairs; a null value such
        // as the one for "MenuBar.border" removes that key from the table instead of storing null,
        // and when a key appears twice the later pair wins.
        Object[] defaults = new Object[] {

                "Button.border", buttonBorder,
                "Button.textShiftOffset", 1,
                "Button.margin", new InsetsUIResource(2, 2, 2, 2),

                "Button.focusInputMap",
                new UIDefaults.LazyInputMap(new Object[] { "SPACE", "pressed", "released SPACE", "released", "ENTER",
                        "pressed", "released ENTER", "released" }),

                "CheckBox.icon", checkboxIcon,
                "CheckBox.select", new ColorUIResource(10, 10, 155),

                "ComboBox.border", comboBoxBorder,
                "ComboBox.disabledBackground", AppConfig.getCurrent().getControlDisabled(),
                "ComboBox.font", AppConfig.getCurrent().getUserTextFont(),
                "ComboBox.background", getWindowBackground(),

                "List.font", AppConfig.getCurrent().getUserTextFont(),
                "List.background", getWindowBackground(),

                "MenuBar.background", table.get("control"),
                "MenuBar.border", null,
                "Menu.borderPainted", false,
                "Menu.useMenuBarBackgroundForTopLevel", false,
                "Menu.background", new ColorUIResource(255, 255, 255),
                "MenuItem.background", new ColorUIResource(255, 255, 255),
                "MenuItem.borderPainted", false,

                "PopupMenu.border", new LineBorder(Color.GRAY),
                "PopupMenu.background", new ColorUIResource(255, 255, 255),

                "ProgressBar.border", progressBorder,

                "RadioButton.icon", radioIcon,
                "RadioButton.select", new ColorUIResource(10, 10, 155),

                "ScrollBar.background", getWindowBackground(),
                "ScrollBar.width", 13,

                "ScrollPane.border", scrollPaneBorder,
                "ScrollPane.background", AppConfig.getCurrent().getWindowBackground(),

                "SplitPane.dividerSize", 4,
                "SplitPaneDivider.border", splitBorder,

                "TabbedPane.selectedTabPadInsets", new InsetsUIResource(1, 1, 1, 1),
                "TabbedPane.font", AppConfig.getCurrent().getUserTextFont(),

                "TextField.font", AppConfig.getCurrent().getUserTextFont(),

                "TextComponent.border", null,

                "TextArea.inactiveBackground", AppConfig.getCurrent().getControlDisabled(),
                "TextArea.disabledBackground", AppConfig.getCurrent().getControlDisabled(),
                "TextArea.margin", new Insets(0, 0, 0, 0),
                "TextArea.border", null,

                "TextField.border", textFieldBorder,
                "TextField.inactiveBackground", AppConfig.getCurrent().getControlDisabled(),
                "TextField.margin", new Insets(0, 0, 0, 0),
                "FormattedTextField.border", textFieldBorder,
                "PasswordField.border", textFieldBorder,
                "PasswordField.inactiveBackground", AppConfig.getCurrent().getControlDisabled(),
                "PasswordField.margin", new Insets(0, 0, 0, 0),

                "OptionPane.errorIcon", errorIcon,
                "OptionPane.informationIcon", infoIcon,
                "OptionPane.warningIcon", warningIcon,
                "OptionPane.questionIcon", confirmIcon,

                "TableHeader.background", new ColorUIResource(0xFFffFF),
                "Table.scrollPaneBorder", scrollPaneBorder,

                "ToggleButton.select", new ColorUIResource(213, 222, 229),

                "Tree.font", AppConfig.getCurrent().getUserTextFont(),
                "Tree.expandedIcon", treeExpandedIcon,
                "Tree.collapsedIcon", treeCollapsedIcon,
                "Tree.closedIcon", treeLeaf,
                "Tree.openIcon", treeOpen,
                "Tree.leftChildIndent", 7,
                "Tree.rightChildIndent", 10,

                "Tooltip.font", AppConfig.getCurrent().getUserTextFont(),
                "Viewport.border", null,

                "Slider.southThumb", loadThumbIcon("Slider.southThumbs.png"),
                "Slider.southThumb.small", loadThumbIcon("Slider.southThumbs.small.png"),
                "Slider.eastThumb", loadThumbIcon("Slider.eastThumbs.png"),
                "Slider.eastThumb.small", loadThumbIcon("Slider.eastThumbs.small.png"),
                "Slider.northThumb", loadThumbIcon("Slider.northThumbs.png"),
                "Slider.northThumb.small", loadThumbIcon("Slider.northThumbs.small.png"),
                "Slider.roundThumb", loadThumbIcon("Slider.roundThumbs.png"),
                "Slider.roundThumb.small", loadThumbIcon("Slider.roundThumbs.small.png"),
                "Slider.westThumb", loadThumbIcon("Slider.westThumbs.png"),
                "Slider.westThumb.small", loadThumbIcon("Slider.westThumbs.small.png"),
                "Slider.tickColor", new ColorUIResource(0x808080),
                "Slider.focusInsets", new Insets(0, 0, 0, 0),
                "Slider.verticalTracks", createTrackBorders("Slider.verticalTracks.png", new Insets(4, 5, 4, 0), 2, true),
                "Slider.horizontalTracks", createTrackBorders("Slider.horizontalTracks.png", new Insets(5, 4, 0, 4), 2,
                false),
                "Spinner.editorBorder", textFieldBorder,
                "Spinner.editorBorderPainted", true,
                "Spinner.inactiveBackground", AppConfig.getCurrent().getControlDisabled(),
                "Spinner.editorBorder", textFieldBorder,
                "Spinner.editorBorderPainted", true,
                "Spinner.inactiveBackground", AppConfig.getCurrent().getControlDisabled(),
        };

        // The key remapping must follow putDefaults because it edits the focus input maps already
        // present in the table.
        table.putDefaults(defaults);
        installMacKeyMappings(table);
    }

    private void installMacKeyMappings(UIDefaults table) {
        // Returns at once unless the lower-cased os.name contains "mac", which leaves all Ctrl
        // bindings unchanged on other systems.
        if (!System.getProperty("os.name").toLowerCase().contains("mac"))
            return;

        // On macOS the Ctrl-based text bindings are moved to the Meta (Command) key
        List mapNames = Arrays.asList(new String[] { "TextArea.focusInputMap", "TextField.focusInputMap" });
        // Keys of this map are Integer key codes and values are the action keys to bind; the same
        // map is applied to both the text area and the text field input maps.
        Map macBindings = new MacKeyBindings(this);
        for (Iterator mapName = mapNames.iterator(); mapName.hasNext();) {
            // UIDefaults.get resolves a lazy input map into a real InputMap and stores it, so the
            // edits below persist in the table.
            InputMap inputMap = (InputMap) table.get((String) mapName.next());
            // A name with no map in the table is skipped rather than causing a failure.
            if (inputMap == null)
                continue;
            for (Iterator keyItr = macBindings.keySet().iterator(); keyItr.hasNext();) {
                int jKey = ((Integer) keyItr.next()).intValue();
                // For key code 67 (VK_C), Ctrl+C is removed and Meta+C is bound to the map's
                // value; InputMap.remove only affects this map, so a Ctrl binding held in a parent
                // map would remain.
                inputMap.remove(KeyStroke.getKeyStroke(jKey, InputEvent.CTRL_DOWN_MASK));
                inputMap.put(KeyStroke.getKeyStroke(jKey, InputEvent.META_DOWN_MASK), macBindings.get(jKey));
            }

        }

    }

    /**
     * Each slider thumb key receives an ImageSlicer over the loaded image rather than an Icon, so
     * any code reading these keys must expect that type.
     */
    private Object loadThumbIcon(String fileName) {
        ImageIcon icon = SwingPainter.loadIcon("rc/" + fileName);
        Image img = icon.getImage();
        return new ImageSlicer(img, 6, true);
    }

    /**
     * Splits one resource image into sliceCount pieces, split vertically or horizontally, and
     * wraps each piece in a TrackBorder that uses clipInsets for both inset arguments.
     */
    private Object createTrackBorders(String fileName, Insets clipInsets, int sliceCount,
            boolean vertical) {
        ImageIcon icon = SwingPainter.loadIcon("rc/" + fileName);
        Image img = icon.getImage();
        // splitImage must return at least sliceCount images, otherwise the loop below fails with
        // an index error; with sliceCount 2 the result holds borders at indices 0 and 1.
        BufferedImage slices[] = ImageSlicer.splitImage(img, sliceCount, vertical);
        Border[] result = new Border[sliceCount];
        for (int i = 0; i < sliceCount; i++) {
            Border slicedBorder = new TrackBorder(slices[i], clipInsets, clipInsets, true);
            result[i] = slicedBorder;
        }

        // The value stored under the track key is a Border array, one entry per slice, not a
        // single Border.
        return result;
    }

    @Override
    public Icon getDisabledIcon(JComponent component, Icon icon) {
        // Only ImageIcon has an Image that can be filtered; any other Icon type falls through to
        // Metal's own disabled rendering.
        if (icon instanceof ImageIcon) {
            Image ico = ((ImageIcon) icon).getImage();
            Image disabledIcon = disabledImageFilter.createFilteredImage(ico);
            // A new ImageIcon is built on every call, and no filtered result is cached between
            // calls.
            return new ImageIcon(disabledIcon);
        }
        return super.getDisabledIcon(component, icon);
    }

    @Override
    protected void initClassDefaults(UIDefaults classTable) {
        // Metal's delegate class names go in first, so any uiClassID not listed below keeps its
        // Metal delegate.
        super.initClassDefaults(classTable);

        // Keys are uiClassIDs and values are delegate class names; IDs such as
        // "MelriniaChoiceButtonUI" only take effect for components whose getUIClassID returns that
        // exact string, and "SplitPaneUI" is given the Basic delegate by its name as a string.
        Object[] ui_defaults = {

                "MelriniaChoiceButtonUI", ComboArrowButtonUI.class.getName(),

                "ButtonUI", NavigationButtonUI.class.getName(),
                "MenuItemUI", MelriniaMenuItemUI.class.getName(),
                "ScrollBarUI", FlatScrollBarUI.class.getName(),
                "TextFieldUI", FormattedTextFieldUI.class.getName(),
                "MelriniaTextFieldUI", FormattedTextFieldUI.class.getName(),
                "DirectoryChooserUI", DirectoryChooserUI.class.getName(),
                "PasswordFieldUI", PasswordFieldUI.class.getName(),
                "ComboBoxUI", ComboBoxUI.class.getName(),
                "MelriniaAutocompleteTextFieldUI", EditableComboBoxUI.class.getName(),
                "ProgressBarUI", CustomProgressBarUI.class.getName(),
                "SeparatorUI", SeparatorPainter.class.getName(),
                "ScrollPaneUI", CornerScrollPaneUI.class.getName(),
                "SliderUI", CustomSliderUI.class.getName(),

                "SplitPaneUI", "javax.swing.plaf.basic.BasicSplitPaneUI",

                "CheckBoxUI", CheckBoxUI.class.getName(),

                "RadioButtonUI", MetalRadioButtonUi.class.getName(),

                "TabbedPaneUI", TabbedPaneUI.class.getName(),

                "LinkButtonUI", LinkButtonUI.class.getName(),

                "ToolBarUI", NonDockingToolBarUI.class.getName(),

                "TextAreaUI", FocusAwareTextAreaUI.class.getName(),
                "TextPaneUI", TextPaneUI.class.getName(),

                "TableHeaderUI", TableHeaderUI.class.getName(),
        };
        classTable.putDefaults(ui_defaults);
    }

    /**
     * Metal's version is not called, so every system colour here comes from the current theme's
     * getters; "controlHighlight" and "controlLtHighlight" both use getControlHighlight, and
     * "text" uses the window background.
     */
    @Override
    protected void initSystemColorDefaults(UIDefaults table) {
        Object systemColors[] = {
                "desktop", getDesktopColor(),
                "activeCaption", getWindowTitleBackground(),
                "activeCaptionText", getWindowTitleForeground(),
                "activeCaptionBorder", getPrimaryControlShadow(),
                "inactiveCaption", getWindowTitleInactiveBackground(),
                "inactiveCaptionText", getWindowTitleInactiveForeground(),
                "inactiveCaptionBorder", getControlShadow(),
                "window", getWindowBackground(),
                "windowBorder", getControl(),
                "windowText", getUserTextColor(),
                "menu", getMenuBackground(),
                "menuText", getMenuForeground(),
                "text", getWindowBackground(),
                "textText", getUserTextColor(),
                "textHighlight", getTextHighlightColor(),
                "textHighlightText", getHighlightedTextColor(),
                "textInactiveText", getInactiveSystemTextColor(),
                "control", getControl(),
                "controlText", getControlTextColor(),
                "controlHighlight", getControlHighlight(),
                "controlLtHighlight", getControlHighlight(),
                "controlShadow", getControlShadow(),
                "controlDkShadow", getControlDarkShadow(),
                "scrollbar", getControl(),
                "info", getPrimaryControl(),
                "infoText", getPrimaryControlInfo() };

        // The array holds 26 key and value pairs, so stepping by two reads the key at i and its
        // value at i + 1; an odd-length array would fail on the last key.
        for (int i = 0; i < systemColors.length; i += 2)
            table.put(systemColors[i], systemColors[i + 1]);

    }

}
