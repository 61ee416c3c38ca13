/*
 * Shows the current date, time and zone in a Swing label, refreshing it until the inherited idle
 * flag is set.
 */
package com.melrinia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JLabel;

public class ClockLabelUpdater extends com.melrinia.awtx.IntervalTask{

  private SimpleDateFormat timeFormat;
  private final JLabel clockLabel;

  public ClockLabelUpdater(JLabel l){
    super(60000);
    timeFormat = new SimpleDateFormat("dd.MM.yy HH:mm z");
    clockLabel = l;
  }

  public void run(){
    while(!idle){
      Calendar calendar = Calendar.getInstance();
      String val = timeFormat.format(calendar.getTime());
      clockLabel.setText(val);
      try{
        // Sleeps only until the next minute boundary, e.g. 15 seconds when read at second 45, so
        // the label changes near the turn of the minute; an interrupt just rechecks idle.
        Thread.sleep((60-calendar.get(Calendar.SECOND))*1000);
      }catch(InterruptedException e){}
    }
  }
}
