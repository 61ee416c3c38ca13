package com.melrinia.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * Control which allows the user to pick a required date
 * 
 */
public class DatePickerField extends AliasTextField
{
  protected static ImageIcon calendarIcon, calendarIconDisabled;
  
  protected CalendarField button;
  protected Border normalBorder;
  protected boolean required;
  protected boolean valid = true;

  public DatePickerField()
  {
    super();

    button = new CalendarField(this);
    button.setBorder(BorderFactory.createEmptyBorder());

    setLayout(new BorderLayout());
    
    // set standard document instance
    setFormat(new DateMaskFormatter('.'));
    
    initialize();
  }
  
  protected void initialize()
  {
    addCaretListener(new CaretForwarder(this));
    
    setColumns(10);

    normalBorder = getBorder();
    
    add(button, BorderLayout.EAST);
    
    addFocusListener(new FocusValidator(this));
    
    // The icons are static and shared by all fields; they are loaded on first construction only.
    if (calendarIcon == null)
    {
      calendarIcon = SwingPainter.loadIcon("rc/calendar_inline.png");
      calendarIconDisabled = new ImageIcon(
          new TransparentGrayFilter(true, 70).createFilteredImage(calendarIcon.getImage()));
    }
    
    button.setIcon(calendarIcon);
    button.setDisabledIcon(calendarIconDisabled);
    
    this.addPropertyChangeListener(new EnablementListener(this));
    
    updateButtonState();
  }

  /**
   * Method checks whether date is correct dd.MM.yyyy.
   * 
   * @param date - date to parse.
   */
  boolean isValidDate(final String date)
  {
    // if the date is empty and not required - it's valid
    if (!required && 0 == date.length())
      return true;

    // A date that is not exactly three '.'-separated parts is rejected, e.g. "1.2.2020.5".
    StringTokenizer stok = new StringTokenizer(date, ".");
    if (3 != stok.countTokens())
      return false;

    int day = 0;
    int month = 0;
    int year = 0;
    try
    {
      day = Integer.parseInt(stok.nextToken());
      month = Integer.parseInt(stok.nextToken());
      year = Integer.parseInt(stok.nextToken());
    }
    catch (NumberFormatException nfe)
    {
      return false;
    }

    // Years before 1901 are rejected. Day range uses the real month length, so "29.02.2021" fails
    // and "29.02.2020" passes.
    if (1901 > year)
      return false;
    if (1 > month || 12 < month)
      return false;
    if (1 > day || getDaysInMonth(year, month) < day)
      return false;
    return true;
  }

  /**
   * Return the default size.
   */
  public Dimension getPreferredSize()
  {
    // Linux with a font other than Arial gets 20 pixels more width.
    if (SystemOs.IS_LINUX && !AppConfig.getCurrent().getFontName().equals("Arial"))
      return new Dimension(120, 26);
    else
      return new Dimension(100, 26);
  }

  public boolean isAutoCompleteEnabled()
  {
    return false;
  }
  
  protected void updateButtonState()
  {
    button.setEnabled(isEnabled() && isEditable());
  }
  
  public void setValid(boolean valid)
  {
    this.valid = valid;
  }

  public boolean isRequired()
  {
    return required;
  }

  public void setRequired(boolean required)
  {
    this.required = required;
  }

  /**
   * Returns this field as the alias editor.
   */
  public AliasTextField getEditor()
  {
    return this;
  }

  /**
   * Method to notify concrete implementation about a new value.
   * 
   * @param newValue  value which was stored in the field
   */
  public void onValueSet(final String newValue)
  {}
  
  /**
   * Return pattern for date.
   */
  public String getDatePattern()
  {
    return "";
  }

  
  public void setText(String value)
  {
    // Every programmatic set revalidates and swaps to or from the error border.
    super.setText(value);
    updateValidity();
  }
  
  protected int getDaysInMonth(int year, int month)
  {
    Calendar calendar = Calendar.getInstance();
    // Calendar months are 0-based, hence month - 1; day 1 avoids rolling over into the next month.
    calendar.set(year, month - 1, 1);
    return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  /**
   * Check current input and set/unset invalid flag.
   */
  protected void updateValidity()
  {
    if (!isValidDate(getNormalizedText()))
    {
      setValid(false);
      setBorder((Border) LafBorders.getErrorBorder());
    }
    else
    {
      setValid(true);
      setBorder(normalBorder);
    }
  }
}
