/*
 * Builds a Metal-based look and feel whose constructor installs AppMetalTheme as the current Metal
 * theme, so the static theme colour getters used below read from it. When Swing asks for defaults,
 * the system colour, class and component tables are filled from this class's overrides: colours
 * come from the theme, UI keys map to custom delegate class names, and component keys get custom
 * borders, icons, fonts and slider images. Disabled ImageIcons are greyed through one shared
 * filter. A static ComponentAlignment is shared through getSwingManager, and AppTextAreaUI checks
 * it before painting.
 */
package com.melrinia.ui;

import com.melrinia.util.SwingPainter;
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

public class AppLookAndFeel extends MetalLookAndFeel 
{
    /**
     * One filter instance serves every getDisabledIcon call on this look and feel; its constructor
     * arguments are used as given.
     */
    private final com.melrinia.ui.KeepColorGrayFilter imageFilter = new com.melrinia.ui.KeepColorGrayFilter(true, 70);

    public AppLookAndFeel() {
        // setCurrentTheme is static and affects every Metal look and feel in the JVM; setting it
        // here puts the theme in place before Swing calls initialize and builds the defaults.
        MetalLookAndFeel.setCurrentTheme(new AppMetalTheme());
    }

    public void initialize() {
        super.initialize();
    }

    public boolean isNativeLookAndFeel() {
        return false;
    }

    /**
     * Returning true lets UIManager install this look and feel on any platform.
     */
    public boolean isSupportedLookAndFeel() {
        return true;
    }

    public String getDescription() {
        return "Examplesoft Ltd. Look&Feel";
    }

    public String getID() {
        return "Examplesoft";
    }

    public String getName() {
        return "Examplesoft";
    }

    protected void initComponentDefaults(UIDefaults defaults) {
        // Metal's entries are loaded first, so each key below replaces Metal's value and any key
        // not listed keeps Metal's default.
        super.initComponentDefaults(defaults);
        // Each border and icon is fetched once and may back several keys, so those components
        // share one instance.
        UIResource panelBorder = UiBorders.getPanelBorder();
        UIResource fieldBorder = UiBorders.getFieldBorder();        
        UIResource buttonBorder = UiBorders.getButtonBorder();
        UIResource scrollPaneBorder = UiBorders.getScrollBorder();
        UIResource progressBorder = UiBorders.getLightLineBorder();
        UIResource lineBorder = UiIcons.getDefaultBorder();
        UIResource spacer = UiIcons.getDefaultSpacer();
        UIResource treeNodeIcon = UiIcons.getTrueInstance();
        UIResource treeNodeIcon2 = UiIcons.getFalseInstance();
        UIResource treeCloseIcon = UiIcons.getFolderIcon();
        UIResource treeOpenIcon = UiIcons.getOpenFolderIcon();
        UIResource errorIcon = UiIcons.getErrorIcon();
        UIResource informationIcon = UiIcons.getInfoIcon();
        UIResource warningIcon = UiIcons.getInformationIcon();
        UIResource questionIcon = UiIcons.getQuestionIcon();
        
        UIResource nullBorder = UiBorders.getNoBorder();    

        // putDefaults takes alternating key and value entries, and a null value removes that key,
        // as with MenuBar.border, TextComponent.border, TextArea.border and Viewport.border.
        // MenuBar.background reads "control", which initSystemColorDefaults has already stored
        // because the basic look and feel fills system colours before component defaults. The
        // Button focus map is lazy, and both SPACE and ENTER press and release the button. The
        // slider thumb and track images are loaded here, while the defaults are built, not when a
        // slider first paints.
        defaults.putDefaults(new Object[] {
            
            "Button.border", panelBorder,
        "Button.textShiftOffset", new Integer(1),
        "Button.margin", new InsetsUIResource(2, 2, 2, 2),
        "Button.focusInputMap", new UIDefaults.LazyInputMap(new Object[] {
            "SPACE", "pressed",
            "released SPACE", "released",
            "ENTER", "pressed",
            "released ENTER", "released"
            }),
            
            "CheckBox.icon", lineBorder,
            "CheckBox.select", new ColorUIResource(10, 10, 155),
            
            "ComboBox.border", scrollPaneBorder,
            "ComboBox.disabledBackground", AppMetalTheme.getInstance().getControlDisabled(),
            "ComboBox.font", AppMetalTheme.getInstance().getUserTextFont(),
            "ComboBox.background", getWindowBackground(),

            "List.font", AppMetalTheme.getInstance().getUserTextFont(),
            "List.background", getWindowBackground(),

            "MenuBar.background", defaults.get("control"),
            "MenuBar.border", null,
        "Menu.borderPainted", Boolean.FALSE,
        "Menu.useMenuBarBackgroundForTopLevel", Boolean.FALSE,
        "Menu.background", new ColorUIResource(255, 255, 255),
        "MenuItem.background", new ColorUIResource(255, 255, 255),
        "MenuItem.borderPainted", Boolean.FALSE,
        "PopupMenu.border", new LineBorder(Color.GRAY),
        "PopupMenu.background", new ColorUIResource(255, 255, 255),
        
            "ProgressBar.border", progressBorder,
        "RadioButton.icon", spacer,
        "RadioButton.select", new ColorUIResource(10, 10, 155),
        
        "ScrollBar.background", getWindowBackground(),
        "ScrollBar.width", new Integer(13),
        
            "ScrollPane.border", buttonBorder,
        "ScrollPane.background", AppMetalTheme.getInstance().getWindowBackground(),
        
            "SplitPane.dividerSize", new Integer(4),
        "SplitPaneDivider.border", nullBorder,
        
            "TabbedPane.selectedTabPadInsets", new InsetsUIResource(1, 1, 1, 1),
        "TabbedPane.font", AppMetalTheme.getInstance().getUserTextFont(),

            "TextComponent.border", null,

            "TextArea.inactiveBackground", AppMetalTheme.getInstance().getControlDisabled(),
            "TextArea.disabledBackground", AppMetalTheme.getInstance().getControlDisabled(),
            "TextArea.margin", new Insets(0,0,0,0),
            "TextArea.border", null,

            "TextField.border", fieldBorder,
        "TextField.inactiveBackground", AppMetalTheme.getInstance().getControlDisabled(),
        "TextField.margin", new Insets(0,0,0,0),

        "FormattedTextField.border", fieldBorder,

        "PasswordField.border", fieldBorder,
        "PasswordField.inactiveBackground", AppMetalTheme.getInstance().getControlDisabled(),
        "PasswordField.margin", new Insets(0, 0, 0, 0),
        
        "OptionPane.errorIcon", errorIcon,
        "OptionPane.informationIcon", informationIcon,
        "OptionPane.warningIcon", warningIcon,
        "OptionPane.questionIcon", questionIcon,

            "TableHeader.background", new ColorUIResource(16777215),
            "Table.scrollPaneBorder", buttonBorder,

            "ToggleButton.select", new ColorUIResource(213, 222, 229),

            "Tree.font", AppMetalTheme.getInstance().getUserTextFont(),
            "Tree.expandedIcon", treeNodeIcon2,
            "Tree.collapsedIcon", treeNodeIcon,
            "Tree.closedIcon", treeCloseIcon,
        "Tree.openIcon", treeOpenIcon,
            "Tree.leftChildIndent", new Integer(7),
            "Tree.rightChildIndent", new Integer(10),
            
            "Tooltip.font", AppMetalTheme.getInstance().getUserTextFont(),

            "Viewport.border", null,
        
        "Slider.southThumb"                 , createThumbIcon("Slider.southThumbs.png"),
        "Slider.southThumb.small"           , createThumbIcon("Slider.southThumbs.small.png"),
        "Slider.eastThumb"                  , createThumbIcon("Slider.eastThumbs.png"),
        "Slider.eastThumb.small"            , createThumbIcon("Slider.eastThumbs.small.png"),
        "Slider.northThumb"                 , createThumbIcon("Slider.northThumbs.png"),
        "Slider.northThumb.small"           , createThumbIcon("Slider.northThumbs.small.png"),
        "Slider.roundThumb"                 , createThumbIcon("Slider.roundThumbs.png"),
        "Slider.roundThumb.small"           , createThumbIcon("Slider.roundThumbs.small.png"),
        "Slider.westThumb"                  , createThumbIcon("Slider.westThumbs.png"),
        "Slider.westThumb.small"            , createThumbIcon("Slider.westThumbs.small.png"),
        
        "Slider.tickColor"                  , new javax.swing.plaf.ColorUIResource(0x808080),
        "Slider.focusInsets"                , new Insets(0,0,0,0),
        "Slider.verticalTracks"             , createTrackBorders("Slider.verticalTracks.png", new Insets(4, 5, 4, 0), 2, true),
        "Slider.horizontalTracks"           , createTrackBorders("Slider.horizontalTracks.png", new Insets(5, 4, 0, 4), 2, false),
        
        "Spinner.editorBorder",     fieldBorder,
        "Spinner.editorBorderPainted", new Boolean(true),                
        "Spinner.inactiveBackground", AppMetalTheme.getInstance().getControlDisabled(),
        });
    }

    /**
     * Each key is a UI class ID and each value a delegate class name; UIManager looks up the
     * delegate for a component's getUIClassID and calls its static createUI. Keys such as
     * MelriniaChoiceButtonUI only reach components whose class ID returns that exact string.
     */
    protected void initClassDefaults(UIDefaults uiDefaults) {
        super.initClassDefaults(uiDefaults);
        // Class names are taken from the classes themselves, so renaming a delegate keeps its
        // entry in step; only SplitPaneUI is a literal name, pointing at the basic delegate in
        // place of Metal's.
        uiDefaults.putDefaults(new Object[] {
            "MelriniaChoiceButtonUI",          ComboArrowButtonUI.class.getName(),
            "ButtonUI",                     MelriniaButtonUI.class.getName(),
            "MenuItemUI",                   CustomMenuItemUI.class.getName(),
            "ScrollBarUI",                  FlatScrollBarUI.class.getName(),
            "TextFieldUI",                  FocusTextFieldUI.class.getName(),
            "MelriniaTextFieldUI"                                ,   FocusTextFieldUI.class.getName(),
            "DirectoryChooserUI"                                ,   com.melrinia.ui.FileChooserDialog.class.getName(),
            "PasswordFieldUI"                           ,   AppPasswordFieldUI.class.getName(),
            "ComboBoxUI"                    ,   CustomComboBoxUI.class.getName(),
            "MelriniaAutocompleteTextFieldUI", AutocompleteTextFieldUI.class.getName(),
            "ProgressBarUI",                TickerProgressBarUI.class.getName(),
            "SeparatorUI",                  SeparatorUI.class.getName(),
            "ScrollPaneUI",                 CornerScrollPaneUI.class.getName(),
            "SliderUI",                     MelriniaSliderUI.class.getName(),
            "SpinnerUI",                    MelriniaSpinnerUI.class.getName(),
            "SplitPaneUI",                  "javax.swing.plaf.basic.BasicSplitPaneUI",
        "CheckBoxUI",       GuardedCheckBoxUI.class.getName(),
        "RadioButtonUI",    MelriniaRadioButtonUI.class.getName(),
        "TabbedPaneUI",     CustomTabbedPaneUI.class.getName(),
        "LinkButtonUI"  ,   MelriniaLinkButtonUI.class.getName(),
        "TextAreaUI", AppTextAreaUI.class.getName(),
        "TextPaneUI"    ,   FocusAwareTextPaneUI.class.getName(),
        "TableHeaderUI"  ,   DraggableHeaderUI.class.getName(),
        "TableUI",          ColumnGridTableUI.class.getName(),
        });  
    }
    
     /**
      * Replaces Metal's system colour table without calling super, so every system colour key
      * comes from the static theme getters below.
      */
     protected void initSystemColorDefaults(UIDefaults table) {
        Object[] colors = {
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
      "controlShadow",getControlShadow(),
      "controlDkShadow", getControlDarkShadow(),
      "scrollbar", getControl(),
      "info", getPrimaryControl(),
      "infoText", getPrimaryControlInfo()};
     
     // The array holds key then value, so the loop steps by two; it has 26 pairs and must stay
     // even in length, or colors[i+1] runs past the end.
     for (int i=0; i<colors.length; i+=2) {
         table.put(colors[i], colors[i+1]);
     }
 }
    
    /**
     * Loads the image from the "rc/" resource folder and wraps it in a StateIcon; a failed load
     * surfaces while the defaults are being built.
     */
    private Object createThumbIcon(String resourceName) {
        String path = "rc/" + resourceName;
            Image image = SwingPainter.loadIcon(path).getImage();
            return new StateIcon(image, 6, true);
        
    }
    
    /**
     * Splits one strip image into count state images along the vertical or horizontal axis and
     * wraps each in a SlicedImageBorder. With count 2 the result is a two-element Border array,
     * one border for each state.
     */
    private Object createTrackBorders(String resourceName, Insets insets, int count, boolean vertical) {
        String path = "rc/" + resourceName;
        Image image = SwingPainter.loadIcon(path).getImage();
        BufferedImage[] states = StateIcon.splitImage(image, count, vertical);
        Border[] borders = new Border[count];
        for (int i = 0; i < count; i++) {
            // The same Insets object serves as both slice and border insets for every state;
            // getBorderInsets hands out clones, so callers cannot change it.
            borders[i] = new SlicedImageBorder(states[i], insets, insets, true);
        }
        return borders;
    }
    
    
      /**
       * Only ImageIcons are greyed here, with a new ImageIcon built on every call; any other icon
       * type falls back to Metal's disabled icon.
       */
      public Icon getDisabledIcon(JComponent component, Icon icon) {
        if (icon instanceof ImageIcon) {
            Image img = ((ImageIcon)icon).getImage();
            Image disabledImg = imageFilter.createFilteredImage(img);
            return new ImageIcon(disabledImg);
        }
        return super.getDisabledIcon(component, icon);
    }
      
      /**
       * Created once when the class loads and shared by every instance of this look and feel and
       * by AppTextAreaUI's paint check.
       */
      private static com.melrinia.ui.ComponentAlignment swingManager = new com.melrinia.ui.ComponentAlignment();
      
       public static final com.melrinia.ui.ComponentAlignment getSwingManager() {
               return swingManager;
           }
}
