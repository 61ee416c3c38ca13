/*
 * Supplies a Swing Metal theme by overriding the MetalTheme colour and font getters with fixed
 * values held in protected fields, plus two optional logo images. Most derived getters (focus,
 * control, menu, window title, separator and text colours) do not read fields directly. They call
 * the palette getters such as getPrimary2, getSecondary3, getBlack and getWhite, so a subclass
 * that overrides a palette getter recolours every role built on it. A shared instance is created
 * when the class is initialised and can be swapped through setInstance.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class AppMetalTheme extends DefaultMetalTheme
{
  /**
   * Shared theme, built eagerly at class initialisation with no logos; getInstance returns
   * whatever setInstance last stored, including null if null was passed.
   */
  private static AppMetalTheme instance = new AppMetalTheme();

  /**
   * Class load time in milliseconds, truncated to int
   */
  public static final int startTime = (int) System.currentTimeMillis();

  protected ColorUIResource black = new ColorUIResource(Color.black);

  protected ColorUIResource white = new ColorUIResource(Color.white);

  /**
   * Unlike its neighbours this colour is given as one packed RGB int; ColorUIResource(int) reads
   * only the low 24 bits and makes the colour opaque, so the sign of the int does not matter.
   */
  protected ColorUIResource primary1 = new ColorUIResource(-8158333);

  protected ColorUIResource primary2 = new ColorUIResource(180, 210, 241);

  protected ColorUIResource primaryLight = new ColorUIResource(190, 220, 251);

  protected ColorUIResource primary3 = new ColorUIResource(201, 227, 255);

  protected ColorUIResource secondary1 = new ColorUIResource(183, 183, 183);

  protected ColorUIResource secondary2 = new ColorUIResource(197, 197, 197);

  protected ColorUIResource secondary3 = new ColorUIResource(237, 237, 237);

  protected ColorUIResource disabledColor = new ColorUIResource(231, 231, 231);

  /**
   * Refers to the same object as primary2, which is already set because field initialisers run in
   * declaration order; reassigning primary2 later does not update this field.
   */
  protected ColorUIResource selectionColor = primary2;

  /**
   * Same aliasing as selectionColor: it holds the black object, so highlighted text and selected
   * menu text stay black unless this field itself is reassigned.
   */
  protected ColorUIResource infoColor = black;

  /**
   * Bold 12pt, returned for both control text and window titles; boldFont below has the same spec
   * but is a separate object.
   */
  protected FontUIResource controlTextFont = new FontUIResource(new Font(
      "SansSerif", Font.BOLD, 12));

  protected FontUIResource systemTextFont = new FontUIResource(new Font(
      "SansSerif", Font.PLAIN, 12));

  protected FontUIResource boldFont = new FontUIResource(new Font("SansSerif",
      Font.BOLD, 12));

  /**
   * Returned for both user text and menu text.
   */
  protected FontUIResource plainFont = new FontUIResource(new Font("SansSerif",
      Font.PLAIN, 12));

  protected FontUIResource smallFont = new FontUIResource(new Font("SansSerif",
      Font.PLAIN, 10));

  protected FontUIResource monospacedFont = new FontUIResource(new Font(
      "Monospaced", Font.PLAIN, 12));

  /**
   * May be null, since the one- and no-argument constructors pass null for the logos they lack.
   */
  protected Image logo;

  protected Image smallLogo;

  public static AppMetalTheme getInstance()
  {
    return instance;
  }

  static public void setInstance(AppMetalTheme theme)
  {
    instance = theme;
  }

  public AppMetalTheme()
  {
    this(null, null);
  }

  public AppMetalTheme(Image logo)
  {
    this(logo, null);
  }

  /**
   * Both convenience constructors end here; the colour and font fields are filled by their
   * initialisers, which run after super() returns and before the logo assignments.
   */
  public AppMetalTheme(Image logo, Image smallLogo)
  {
    super();
    this.logo = logo;
    this.smallLogo = smallLogo;
  }

  @Override
  protected ColorUIResource getWhite()
  {
    return white;
  }

  @Override
  protected ColorUIResource getBlack()
  {
    return black;
  }

  @Override
  protected ColorUIResource getPrimary1()
  {
    return primary1;
  }

  @Override
  protected ColorUIResource getPrimary2()
  {
    return primary2;
  }

  @Override
  protected ColorUIResource getPrimary3()
  {
    return primary3;
  }

  @Override
  protected ColorUIResource getSecondary1()
  {
    return secondary1;
  }

  @Override
  protected ColorUIResource getSecondary2()
  {
    return secondary2;
  }

  @Override
  protected ColorUIResource getSecondary3()
  {
    return secondary3;
  }

  /**
   * Not an override of a MetalTheme method; getControlDisabled reaches the disabled colour only
   * through this getter, so a subclass can change it by overriding this.
   */
  protected ColorUIResource getDisabledControlColor()
  {
    return disabledColor;
  }

  protected ColorUIResource getControlInfoColor()
  {
    return infoColor;
  }

  /**
   * Feeds both the text highlight and the selected menu background, so these two always share a
   * colour.
   */
  protected ColorUIResource getSelectionColor()
  {
    return selectionColor;
  }

  @Override
  public FontUIResource getControlTextFont()
  {
    return controlTextFont;
  }

  @Override
  public FontUIResource getSystemTextFont()
  {
    return systemTextFont;
  }

  @Override
  public FontUIResource getUserTextFont()
  {
    return plainFont;
  }

  @Override
  public FontUIResource getMenuTextFont()
  {
    return plainFont;
  }

  @Override
  public FontUIResource getWindowTitleFont()
  {
    return controlTextFont;
  }

  @Override
  public FontUIResource getSubTextFont()
  {
    return smallFont;
  }

  /**
   * Extra accessor outside the MetalTheme contract; it is declared to return Font but hands back
   * the FontUIResource field.
   */
  public Font getMonospacedFont()
  {
    return monospacedFont;
  }

  /**
   * Calls getPrimary2 rather than reading the field, so an override of the palette getter also
   * changes focus outlines.
   */
  @Override
  public ColorUIResource getFocusColor()
  {
    return getPrimary2(); // the color used for outlining focused items
  }

  @Override
  public ColorUIResource getDesktopColor()
  {
    return getPrimary2();
  }

  @Override
  public ColorUIResource getControl()
  {
    return getSecondary3(); // default background color
  }

  @Override
  public ColorUIResource getControlShadow()
  {
    return getSecondary2(); // dark shadow area
  }

  @Override
  public ColorUIResource getControlDarkShadow()
  {
    return getSecondary1(); // shadow color
  }

  @Override
  public ColorUIResource getControlInfo()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getControlHighlight()
  {
    return getWhite();
  }

  @Override
  public ColorUIResource getControlDisabled()
  {
    return getDisabledControlColor();
  }

  /**
   * The primary control fill uses primary3, with primary2 and primary1 as its shadow and dark
   * shadow below.
   */
  @Override
  public ColorUIResource getPrimaryControl()
  {
    return getPrimary3(); // ligher
  }

  @Override
  public ColorUIResource getPrimaryControlShadow()
  {
    return getPrimary2();
  }

  @Override
  public ColorUIResource getPrimaryControlDarkShadow()
  {
    return getPrimary1();
  }

  @Override
  public ColorUIResource getPrimaryControlInfo()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getPrimaryControlHighlight()
  {
    return getWhite();
  }

  @Override
  public ColorUIResource getSystemTextColor()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getControlTextColor()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getInactiveControlTextColor()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getInactiveSystemTextColor()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getUserTextColor()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getTextHighlightColor()
  {
    return getSelectionColor();
  }

  /**
   * Text drawn on a highlight uses infoColor, which is initialised to black.
   */
  @Override
  public ColorUIResource getHighlightedTextColor()
  {
    return getControlInfoColor();
  }

  public ColorUIResource getPlainTextColor()
  {
    return getBlack();
  }

  // overridden background for input boxes ( and some others )
  @Override
  public ColorUIResource getWindowBackground()
  {
    return getWhite();
  }

  @Override
  public ColorUIResource getWindowTitleBackground()
  {
    return getPrimary3();
  }

  @Override
  public ColorUIResource getWindowTitleForeground()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getWindowTitleInactiveBackground()
  {
    return getSecondary3();
  }

  @Override
  public ColorUIResource getWindowTitleInactiveForeground()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getMenuBackground()
  {
    return getSecondary3();
  }

  @Override
  public ColorUIResource getMenuForeground()
  {
    return getBlack();
  }

  @Override
  public ColorUIResource getMenuSelectedBackground()
  {
    return getSelectionColor();
  }

  @Override
  public ColorUIResource getMenuSelectedForeground()
  {
    return getControlInfoColor();
  }

  /**
   * Disabled menu items reuse secondary2, the same grey as the control shadow.
   */
  @Override
  public ColorUIResource getMenuDisabledForeground()
  {
    return getSecondary2();
  }

  @Override
  public ColorUIResource getSeparatorBackground()
  {
    return getWhite();
  }

  /**
   * Separator lines and accelerator text both use primary1, the colour built from the packed int.
   */
  @Override
  public ColorUIResource getSeparatorForeground()
  {
    return getPrimary1();
  }

  @Override
  public ColorUIResource getAcceleratorForeground()
  {
    return getPrimary1();
  }

  @Override
  public ColorUIResource getAcceleratorSelectedForeground()
  {
    return getBlack();
  }

  public Image getLogo()
  {
    return logo;
  }

  public Image getSmallLogo()
  {
    return smallLogo;
  }

}
