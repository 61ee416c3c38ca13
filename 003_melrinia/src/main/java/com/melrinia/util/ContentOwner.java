package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import com.melrinia.net.protocol.IBTPConnection;

import java.beans.PropertyChangeSupport;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reader thread named "pcc" that parses documents from the input and always closes the input and
 * disconnects when it finishes.
 */
public class ContentOwner extends Thread {
 private ResultHandler handler;
 private InputStream input;
 private ResultHandler listener;
 private IBTPConnection finisher;
 private AllowedValuesChecker filter;
 protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
 private static ThreadGroup threadGroup;
 
 public void setListener(ResultHandler h) {
  // listener notified when the thread has finished
  this.listener = h;
 }
 protected ResultHandler getListener() {
  return this.listener;
 }
 
 public ContentOwner() {
  // With no group set, getGroup returns null and Thread falls back to its default group.
  super(ContentOwner.getGroup(), "pcc");
 }
 
 public ContentOwner(InputStream in, IBTPConnection outClient, ResultHandler newHandler) {
  super(ContentOwner.getGroup(), "pcc");
  this.input = in;
  this.finisher = outClient;
  this.handler = newHandler;
 }
 
 public synchronized void setHandler(ResultHandler newHandler) {
  // set new handler for the thread
  this.handler = newHandler;
 }
 
 /**
  * Clears whichever handler is current, even if it is not toRemove.
  */
 public synchronized void clearHandler(ResultHandler toRemove) {
  // the passed handler is ignored; the current one is always cleared
  this.handler = null;
 }
 
 public void cancel() {
  // call this method to destroy the thread
  stop();
 }
 
 public ResultHandler getHandler() {
  return this.handler;
 }
 
 public void run() {
  // read document(s) from the input stream
  try {
   // Order matters: a handler implementing several of these types is treated as the first match. A
   // handler matching none reads nothing, but cleanup still runs.
   if (this.handler instanceof ContentSink) {
    this.readDocumentsInSession((ContentSink)this.handler);
   } else if (this.handler instanceof SyncListener) {
    this.readDocuments((SyncListener)this.handler);
   } else if (this.handler instanceof ResultDispatcher) {
    this.readRawDocuments((ResultDispatcher)this.handler);
   }
  } catch (Exception e) {
   // Cleanup errors are swallowed so that notifyFinished is always reached.
   e.printStackTrace();
  } finally {
   // clean up and quit
   try {
    this.input.close();
    this.finisher.disconnect();
   } catch (Exception e) {
   }
   this.notifyFinished();
  }
 }
 protected void notifyFinished() {
  // Reports the handler current at finish time, which is null after clearHandler.
  if (this.listener!=null) this.listener.onResult(new ServiceResponse("USER", this.getHandler(), "table"));
 }
 private void readDocuments(SyncListener l) {
  /* reads documents using a synchronous listener */
  try {
   int docNum = 0;
   l.onResult("D\tq\t");
   l.onBegin();
   // use default encoding (Cp1251)
   DefaultContent cnt = DefaultContent.createFrom(this.input, "Cp1251");
   // A null or key-less document marks the end of the stream.
   while (cnt!=null&&cnt.getNumKeys()!=0) {
    // get document ID
    String cntName = cnt.getValue("ID")!=null?cnt.getValue("ID"):Integer.toString(docNum);
    // pass content to content sink (if any)
    if (l!=null) {
     if (this.filter==null||this.filter.matches(cnt)) l.onContent(cnt, cntName);
    } 
    // read next content
    docNum++;
    cnt = DefaultContent.createFrom(this.input, "Cp1251");
   }
  } finally {
   // onEnd runs even when parsing throws, so the listener always sees its begin/end pair close.
   l.onEnd();
  }
 }
 private void readDocumentsInSession(ContentSink l) {
  /* reads a set of documents within a session of the sink listener. */
  // session id is this thread's hash code
  String sid = this.hashCode()+"";
  // stop if the sink does not accept the session id
  if (!l.hasAttribute(sid)) return;
  l.writeField("D\tq\t", sid);
  try {
   l.onBegin();
   int docNum = 0;
   // use default encoding (Cp1251)
   DefaultContent cnt = DefaultContent.createFrom(this.input, "Cp1251");
   while (cnt!=null&&cnt.getNumKeys()!=0) {
    // get document ID
    String cntName = cnt.getValue("ID")!=null?cnt.getValue("ID"):Integer.toString(docNum);
    // pass content to content sink (if any)
    if (l!=null) {
     if (this.filter==null||this.filter.matches(cnt)) l.writeContent(cnt, cntName, sid);
    } 
    // read next document
    docNum++;
    cnt = DefaultContent.createFrom(this.input, "Cp1251");
   }
  } finally {
   // finish the sink
   l.onEnd();
   l.hasValue(sid);
  }
 }
 private void readRawDocuments(ResultDispatcher l) {
  /* passes each raw document to the dispatcher. */
  DefaultContent cnt = DefaultContent.createFrom(this.input, "Cp1251");
  // Unlike the other readers, this one sends no begin or end events and gives documents no names.
  while (cnt!=null&&cnt.getNumKeys()!=0) {
   // pass content to content sink (if any)
   if (l!=null) {
    if (this.filter==null||this.filter.matches(cnt)) l.onResult(new ServiceResponse("", cnt, "raw-doc"));
   }
   // read next document
   cnt = DefaultContent.createFrom(this.input, "Cp1251");
  }
 }
 /**
  * Runs on the caller's thread and consumes the whole stream. The input is closed and the client
  * disconnected afterwards, so this instance cannot read again.
  */
 public ArrayEnumeration readDocumentBatch() {
  /* returns a batch of documents */
  Vector out = new Vector();
  try {
   // use default encoding (Cp1251)
   DefaultContent cnt = DefaultContent.createFrom(this.input, "Cp1251");
   while (cnt!=null&&cnt.getNumKeys()!=0) {
    // collect content
    out.addElement(cnt);
    // read next document
    cnt = DefaultContent.createFrom(this.input, "Cp1251");
   }
  } finally {
   try {
    // clean up and quit
    this.input.close();
    this.finisher.disconnect();
   } catch (Exception e) {
    e.printStackTrace();
   }
   this.notifyFinished();
  }
  // convert vector to array
  DefaultContent[] array = new DefaultContent[out.size()];
  out.copyInto(array);
  // return array enumeration
  return new ArrayEnumeration(array);
 }
 public static ThreadGroup getGroup() {
  return threadGroup;
 }
 public static void setGroup(ThreadGroup group) {
  threadGroup = group;
 }
 public void setOptions(HashMap options) {
  // Replaces any earlier filter; without one, every document passes.
  this.filter = new AllowedValuesChecker(this, options);
 }
}
