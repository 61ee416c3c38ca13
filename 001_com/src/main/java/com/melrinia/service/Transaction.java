/*
 * Accumulates commands and sends them together as one server request. Each command is built from a
 * name, copied properties and content converted by type. commit wraps the ordered command list in
 * a single "TRANSACTION" request through a RequestQuery, with gzip/command headers, an optional
 * URL and any client log messages. On success the returned commands become the results, indexed by
 * id. If an exception comes back, it is stored and commit returns false.
 */
package com.melrinia.service;

import com.melrinia.document.DocumentContent;
import com.melrinia.document.SimpleContent;
import com.melrinia.util.transaction.BinaryData;
import com.melrinia.util.transaction.Command;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/*=====================*/
/* Транзакция на сервере.
Используется для наращивания последовательности команд для транзакции. Набор добавленных
команд можно отправить на сервер и получить результаты.

t=new Transaction(uid,url);
while (cond) {
 ...
 t.addCommand(tid,name,param,o);
}
t.commit(null);
*/
public class Transaction {
 private String uid;
 private String url;
 // key(String) - объект Command
 private Hashtable commandMap;
 // key(String) - объект Command с результатом
 private Hashtable resultsMap;
 /**
  * Ordered list sent by commit; commit also synchronizes on it.
  */
 private Vector commands;
 private Vector results;
 /**
  * Set only when commit receives a Throwable; a later successful commit leaves it as it was.
  */
 private Throwable error;
 private String encoding;
 /**
  * Per-transaction counter used only to generate ids for commands added without a key.
  */
 private int count;
 // Коллекция сообщений для сервера в рамках транзакции
 private Properties clientLogMsgs;
    
 public Transaction(String uid,String url){
  this.url=url;
  this.uid=uid;
  this.encoding="Cp1251";
  commandMap=new Hashtable();
  commands  =new Vector();
 }
 
 ///////////FABRIC
 public void addCommand(String key, Command command){
  String id=key==null?"TR_ID_"+(count++):key;
	 // Reusing a key replaces the commandMap entry, but commands keeps both Command objects, so
	 // both are sent.
	 commandMap.put(id,command);
  // A null key goes into commandMap under a generated id, and the command gets that id such as
  // "TR_ID_0", "TR_ID_1", counting up per transaction.
  command.setId(id);
  commands.addElement(command);
 }

 ///////////FABRIC
 public void addCommand(String key, String name, Properties param, DocumentContent doc){
  Command command=new Command(name);
  if (param!=null){
   for (Enumeration e=param.propertyNames();e.hasMoreElements();){
    String k=(String)e.nextElement();
    command.setProperty(k,param.getProperty(k));
   }
  }
  addContentToCommand(command, doc);
  addCommand(key,command);
 }
 
 ///////////FABRIC
 private void addContentToCommand(Command command,Object o){
  // DefaultContent is added as is, File and String become BinaryData, and a Vector is expanded
  // recursively element by element. Any other type, including null, adds nothing.
  if (o instanceof DefaultContent) {
   command.addContent((DefaultContent)o);
  } else if (o instanceof DocumentContent) {
   DocumentContent docc=(DocumentContent)o;
   DefaultContent def=docc.toDefaultContent();
   // DocumentContent is flattened into a SimpleContent copy without its Content-Type key.
   SimpleContent dc=new SimpleContent();
   for (int k=0;k<def.getNumKeys();k++) {
    if (!"Content-Type".equals(def.getKey(k)))
        dc.add(def.getKey(k),def.getValue(k));
   }
   command.addContent(dc);
  } else if (o instanceof java.io.File) {
   command.addContent(new BinaryData((java.io.File)o,null));
  } else if (o instanceof String) {
   try{
                // Uses the transaction's encoding, Cp1251 unless changed. A null encoding falls
                // back to Cp1251, and an unknown charset name surfaces as
                // IllegalArgumentException.
                command.addContent(new BinaryData(((String)o).getBytes(encoding!=null?encoding:"Cp1251"),null));
   }catch(java.io.UnsupportedEncodingException e){
    throw new IllegalArgumentException(e.getMessage());
   }
  } else if (o instanceof Vector){
   Vector vrs = (Vector)o;
   for (int i = 0; i < vrs.size(); i++) {
    addContentToCommand(command,vrs.elementAt(i));
   }
  }
 }
 
 public void addCommand(String key,String name,Properties param, Object o){
  Command command = new Command(name);
  if (param!=null) {
   for (Enumeration e = param.propertyNames(); e.hasMoreElements();) {
    String k=(String)e.nextElement();
    command.setProperty(k,param.getProperty(k));
   }
  }
  addContentToCommand(command,o);
  addCommand(key,command);
 }

 public boolean commit(Consumer hook) {
  Properties headers;
  synchronized(commands){
   results = new Vector();
   resultsMap = new Hashtable();
   RequestQuery rq;
   Hashtable    responses;

   headers=new Properties();		

   // The URL header is sent only for a non-blank url.
   if ((url!=null)&&(url.trim().length() > 0))
					headers.put("URL",url);
   headers.put("Format","gzip");
   headers.put("Content-Type","command");

   // Added after the fixed headers, so a log message keyed "Format" or "Content-Type" replaces
   // that header.
   if (clientLogMsgs != null) {
       headers.putAll(clientLogMsgs);
   }

	   rq=new RequestQuery();
       // The whole commands Vector becomes the data of one request, and uid selects the service.
       rq.addRequest("TRANSACTION",uid,headers,commands);
   responses=rq.doWork(hook);

   Object res = responses.get("TRANSACTION");

   // doWork stores a thrown exception under the key, or the response data, which may itself be an
   // exception.
   if (res instanceof Throwable) {
       this.error = (Throwable)res;
	   return false;

	} else if (res instanceof Vector) {
	// commands
	Vector results = (Vector)res;
   	   for (int i=0; i < results.size(); i++ ) {
	           // Each returned element must be a Command. One with a null id stays in the list but
	           // is left out of resultsMap.
	           String key = ((Command)results.elementAt(i)).getId();

	           if (key != null)
	               resultsMap.put(key,results.elementAt(i));
	   }

   	   // Replaces the empty vector created at the start of commit.
   	   this.results=results;
	   return true;
	}

    // Reached when no entry came back or its data is neither Throwable nor Vector. The result is
    // false with error unchanged, and results and resultsMap stay empty.
    return false;
  }
 }
 
 
 public Throwable getError() {
  return error;
 }

 public Vector getResults() {
        return results;
 }
 public String getUid(){
  return uid;
 }

 public String getUrl(){
  return url;
 }
	
 public Hashtable getResultsMap() {
  return resultsMap;
 }

 public String getEncoding(){
  return encoding;
 }
	
 public void setEncoding(String encoding){
  this.encoding=encoding;
 }		

 /**
  * Метод для добавления дополнительных сообщений в транзакцию.
  * Сообщения передаются серверу в заголовках запроса транзакции.
  */
 public void setClientLogMsg(String key, String value) {
     // Created lazily on first use; these values reach the server only as headers in commit.
     if (this.clientLogMsgs == null) {
         this.clientLogMsgs = new Properties();
     }
     
     this.clientLogMsgs.setProperty(key, value);
 }
}
