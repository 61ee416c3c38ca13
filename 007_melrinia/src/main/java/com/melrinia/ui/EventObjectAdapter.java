/*
 * Connects splash-pane events from the shared GlassPaneHost to a request-handling service.
 * ActionTarget is a lazily created singleton, and its first creation registers an
 * EventObjectAdapter so that any such event shuts down the current service. Each load call shows
 * the glass pane over the document frame, runs the blocking service call, then hides the pane.
 */
package com.melrinia.ui;

import java.util.EventObject;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;

class EventObjectAdapter implements EventObjectListener {
    final ActionTarget owner;

    EventObjectAdapter(ActionTarget owner) {
        this.owner = owner;
    }

    public void onEvent(EventObject event) {
        owner.shutdownService();
    }

/*
  Адаптер, передающий вызовы обработчику запросов, 
     описанному интерфейсом Transaction.
*/     

public static class ActionTarget {
  private static ActionTarget instance;

  private Transaction service;
  private GlassPaneHost environment = GlassPaneHost.getInstance();

  private ActionTarget() {
    environment.addSplashListener(new EventObjectAdapter(this));
  }

  /**
   * The single instance is reused, but every call overwrites its service, message and locale, so
   * the last caller's settings apply to everyone holding it.
   */
  public static ActionTarget getInstance(Transaction url, String message) {
    if (instance == null) instance = new ActionTarget();

    instance.setService(url);
    instance.setLanguage(message);
    instance.setTheme(AppContext2.getInstance().getLocaleCode()); 

    return instance;
  }

  public void exportData(String headerText, String docName, Properties headInfo, 
                         Object data) {
    service.exportData(headerText, docName, headInfo, data);
  }

  public void exportData(String headerText, String docName, Vector headInfo, 
                         Object data) {
    service.exportData(headerText, docName, headInfo, data);
  }

  public java.util.Hashtable loadRecords(ResponseSink listener) {
    // The pane is shown before the service call and hidden only after it returns; an exception
    // from the service skips ensureReady, and the pane stays shown.
    prepareFrame(AppContext2.getInstance().getDocumentFrame());

    Hashtable data = service.loadRecords(listener);

    ensureReady();
    return data;
  }

  public java.util.Hashtable loadSummary(ResponseSink listener) {
    prepareFrame(AppContext2.getInstance().getDocumentFrame());

    Hashtable data = service.loadSummary(listener);

    ensureReady();
    return data;
  }

  private void setService(Transaction url) {
    service = url;
  }
  
  private void setLanguage(String message) {
    environment.setMessage(message);
  }

  private void setTheme(String tname) {
    environment.loadLocale(tname);
  }

  final void shutdownService() {
    service.shutdownService();
  }

  private void prepareFrame(JFrame applWindow) {
    environment.setOwner(applWindow);
    environment.show();
  }

  /**
   * Hides the pane only if it is still visible and reports whether it was already hidden; the
   * callers ignore the result.
   */
  private boolean ensureReady() {
    GlassPaneHost gpane = GlassPaneHost.getInstance();
    boolean result = gpane.isHidden();
    if (!result) gpane.hide();
    
    return result;
  }
}
}
