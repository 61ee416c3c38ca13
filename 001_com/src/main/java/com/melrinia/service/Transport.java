package com.melrinia.service;

import com.melrinia.util.XmlElement;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 Абстрактный транспорт. Выполняет запросы из очереди в собственном потоке
 и передает ответы потребителям.
 */
public abstract class Transport extends Thread {
  /**
   * Requests wait here in FIFO order; a request is removed only after it has been processed, so
   * firstElement always holds the one in progress.
   */
  private Vector QUEUE;
  protected boolean shutdown = false;
  protected boolean  initialize = false; 
 protected boolean    useCache   = true;
 protected PropertyChangeSupport changes;
  
  public Transport() {
   this.changes = new PropertyChangeSupport(this);
    this.setName(this.getClass().toString());    
    QUEUE = new Vector();
  }

 /**
  * Включение кэширования данных транспортом.
  * Реализация кэширования зависит от транспорта.
  *
  * по умолчанию это включено
  */  
 public void enableCache() {
  useCache = true;
 }

 public void disableCache() {
  useCache = false;
 }

  public void run() {
    while (!shutdown) {
      synchronized(QUEUE) {
	// Listeners see "engine" go to "stop" while idle and back to "start" when work is present; the
	// events fire inside the queue lock.
	changes.firePropertyChange("engine","start","stop");
        // Interruptions are swallowed, and a wakeup with an empty queue just loops back to the
        // check below.
        if (QUEUE.size() == 0) try { QUEUE.wait(); } catch (Exception ex) {}	
	changes.firePropertyChange("engine","stop","start");	
      }

      // The queue is read outside the lock; the recheck covers wakeups that found nothing to do.
      if (QUEUE.size() == 0) continue;
      
      Request  request    = (Request)QUEUE.firstElement();
      Response res=null;
      try {				
      	doPost(request,res=doRequest(request));
      } catch (Exception ex) {
        ex.printStackTrace();
        // A request whose doRequest throws still reaches its consumer, as a Response holding the
        // exception.
        if (res == null) doPost(request,new Response(request.uid,ex,"error"));
      } finally {
	// The request is removed even when doRequest or doPost throws, so a failing request is never
	// retried.
	QUEUE.removeElementAt(0);
      }
    }
  }
 
 /**
 * Добавление слушателя для engine
 */
 public void addPropertyChangeListener(  PropertyChangeListener l ){
  this.changes.addPropertyChangeListener( l );
 }

 /**
  * Удаление слушателя для engine
  */
 public void removePropertyChangeListener(  PropertyChangeListener l ){
  this.changes.removePropertyChangeListener( l );
 }

 // Запрос передается в doPost, чтобы получить из него потребителя ответа
  public synchronized void doPost(Request req,Response res) {
    if (req.cons != null)
   req.cons.push(res);
  }

   /**
   Добавление запроса в очередь посылаемых запросов.
   */
  public void queueRequest(Consumer cons,String uid,Properties param,Object content) {
    synchronized(QUEUE){
      // notifyAll wakes run() if it is waiting on the empty queue.
      QUEUE.addElement(new Request(cons,uid,param,content));
      QUEUE.notifyAll();
    }
  }

 /**
  * Matches by uid alone; params are not consulted here, and a null uid throws.
  */
 public boolean isSupportedService(String uid,Properties params) {
  Enumeration e = getServices();

  while (e.hasMoreElements())
   if (uid.equals((String)e.nextElement())) return true;

  return false;
 }

  //---------------- Интерфейсные методы -----------------------------------
 // вызывается из класса RequestQuery, когда транспорт находится в работе
 public void stopRequest(int id){
	// по умолчанию ничего не делает
 }

  /** при посылке запроса ожидает ответа.
   * генерирует Response согласно <I>param</I> и <I>content</I> запроса <I>uid</I>,
   * причем request.cons игнорируется. Свойство <I>data</I> из <I>Response</I> может иметь значение
   * <I>Exception</I>
   */
  protected abstract Response doRequest(Request req) throws Exception;
  
  // Останов
  public abstract void destroyEngine();
  
  // Установка/запуск.
  public abstract void startEngine();
  
  // Множество используемых протоколов.
  public abstract String[] getProtocols();
  
  // добавить сервисы.
  public abstract void addServices(Properties prop);
  
  // добавить еще один сервис.
  public abstract void addService(String uid,String href,String desc) ;

  // добавить сервис по его описанию в XML.
  public void addService(XmlElement entry){
   String uid=entry.getProperty("id");
   addService(uid,
	      entry.getProperty("url-pattern"),
	      entry.getProperty("desc",uid)
	      );
  }
  
  public abstract void addServicesContentsTypes(Properties p);
  
  // Перечень идентификаторов сервисов.
  public abstract Enumeration getServices();

  /**
  * Инициализация транспорта по конфигурационным данным.
  * @param config - настроечная таблица.
  */
  public abstract void init(XmlElement config,Hashtable params) throws Exception;

  /*
  Имя данной сущности.
  */
  public abstract String getIntName();

  public void reload() throws Exception {
  }
}
