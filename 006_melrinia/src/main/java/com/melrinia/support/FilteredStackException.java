/*
 * Exception whose recorded stack trace omits every frame belonging to DebugLog, so the trace
 * starts at the code that called the logger.
 */
package com.melrinia.support;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters DebugLog entries from the exception stack trace.
 */
public class FilteredStackException
    extends IllegalArgumentException{

  public static final String FILTERED_CLASS_NAME = DebugLog.class.getName();

  public FilteredStackException(String msg){
    super(msg);
  }

  @Override
  public synchronized Throwable fillInStackTrace(){
    // Must run first so getStackTrace has frames to filter; Throwable's constructor calls this
    // method, so filtering happens on construction.
    super.fillInStackTrace();
    StackTraceElement [] st = getStackTrace();
    List kept = new ArrayList();
    for(int i=0; i<st.length; i++){
      if( !st[i].getClassName().equals(FILTERED_CLASS_NAME)){
        kept.add(st[i]);
      }
    }
    setStackTrace( (StackTraceElement [])kept.toArray(new StackTraceElement[0]));
    return this;
  }

}
