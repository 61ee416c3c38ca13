package com.melrinia.ui;

import java.awt.Image;

//Formats an ID as the image looked up for it

public class ImageFormatter extends LookupFormatter {
  public ImageFormatter(String resultColumn, RecordSet model) {
    super(resultColumn, model);
  }

  /**
   * Non-string values pass through. When no image loads for the looked-up name, the original ID is
   * returned.
   */
  @Override
  public Object format(Object input) {
    if (!(input instanceof String)) 
      return input;
    
    String indx = (String) input;
    Image img = null; // default

    indx = (String) lookup.findValue("IMAGE", "ID", indx);

    img = ScreenBuilder.loadImage(indx);

    if (img != null) return img;

    return input;
  }
}
