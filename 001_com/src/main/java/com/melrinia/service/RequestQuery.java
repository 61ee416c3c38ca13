package com.melrinia.service;


import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 Очередь запросов с блокирующим выполнением в потоке вызывающего.
 Класс не использует внутри себя поточных объектов. От объекта можно получить
 только полностью заполненную коллекцию ответов.
 */

/*
Техническое решение:
имеются две коллекции:
requests - очередь запросов и
responses - ответы на запросы.

Имеет следующие действия:
добавление в очередь нового запроса.
выполнить все запросы в очереди и наполнить ответами коллекцию responses.
останов выполнения запросов. При этом результатом выполнения запросов получается
то, что успело загрузиться до останова запросов.
 */
public class RequestQuery
{
    /**
     * Static and unsynchronized, so ids are shared by all queues; stopWork() relies on them to
     * tell the transport which request to interrupt.
     */
    private static int    requestIdCounter=0;
    /**
     * Stored but not read by any method here; execution is always sequential in the caller's
     * thread.
     */
    private int           thread_count = 1;
    // коллекция запросов в очереди
    private Vector        requests;
    // коллекция ключей к запросам.
    private Vector        keys;
    // сведение ответов по ключам.
    private Hashtable     responses;
    // признак остановки выполнения очереди запросов
    private volatile boolean  stopWork;    
    /* текущий выполняемый запрос. От него через TransportEngine находится Transport
    и с помощью него прерывается выполнение запроса */
    private Request currentRequest;


    /**
     * конструктор, считаем что количество тредов равно единице.
     */
    public RequestQuery() {
        this(1);
    }

    /**
     * конструктор с указанием количества тредов.
     */
    public RequestQuery(int thread_count) {
        this.thread_count = thread_count;
        requests  = new Vector();
        keys      = new Vector();
        responses = new Hashtable();
        currentRequest = null;
        stopWork  = false;
    }

    /**
     * Достроить очередь новыми запросами.
     * @param key уникальный (внутри запросовой очереди)
     * идентификатор этого запроса.
     * @param uid транспортный идентификатор.
     * @param headers properties параметров дополнительных именованных данных
     * запроса. Если таких данных нет, тогда используется значение null.
     * @param data данные, которые передаются в качестве полезных
     */
    public void addRequest(String key, String uid, Properties headers, Object data) {
        // keys and requests are parallel vectors; both must grow together, since doWork pairs them
        // by index.
        keys.addElement(key);
        Request r=new Request(null,uid,headers,data);
        r.requestId=requestIdCounter++;
        requests.addElement(r);
    }

    /**
     * Достроить очередь новыми запросами.
     * @param key уникальный (внутри запросовой очереди)
     * идентификатор этого запроса.
     * @param uid транспортный идентификатор.
     * @param headers параметры дополнительных именованных данных
     * запроса. Если таких данных нет, тогда используется значение null.
     * @param data данные, которые передаются в качестве полезных
     */
    public void addRequest(String key, String uid, Vector headers, Object data) {
        keys.addElement(key);
        Request r=new Request(null,uid,headers,data);
        r.requestId=requestIdCounter++;
        requests.addElement(r);
    }

    /**
     * Синхронное выполнение запросов. Метод возвращает результат только
     * тогда, когда все запросы выполнены.
     */
    public Hashtable doWork(Consumer hook) {
        // признак того, что надо останавливать работу
        stopWork = false;

        try {
            TransportEngine engine = TransportEngine.getInstance();
            // The same table is cleared and returned on every call, so a caller holding a previous
            // result sees it emptied.
            responses.clear();

	    // Locks only the vector object; addRequest does not take this lock, so adding requests
	    // during a run is not serialized with it.
	    synchronized (requests) {
                for (int i=0; i<requests.size(); i++) {
                    String             key = (String)keys.elementAt(i);
                    Request r   = (Request)requests.elementAt(i);

                    // Checked before each request, so stopping keeps the responses of requests
                    // that already finished and skips the rest.
                    if (stopWork) {
                        break;
                    }

                    // Remembered so that stopWork() from another thread can locate the transport
                    // and interrupt this request.
                    currentRequest = r;
                    Response   res = null;
		    try {
                        res = engine.doSyncRequest(r);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        responses.put(key, ex);
                        if (hook != null) {
                            hook.push("ERR:" + ex.getMessage());
                        }
                        continue;
                    }
		    
                    // The hook gets one "OK" or "ERR:<message>" per executed request, in queue
                    // order.
                    if (hook != null) {
                        if (res.data instanceof Exception) {
                            hook.push("ERR:" + ((Exception)res.data).getMessage());
                        } else {
                            hook.push("OK");
			}
                    }

                    if (res.data != null) {
                        responses.put(key,res.data);
                    }

                    // Extra fields are stored under derived keys: for key "A" the version goes to
                    // "A-VERSION", a warning to "A-WARN", and each property "p" to "A-p".
                    if (res.version != null) {
                        responses.put(key + "-VERSION",res.version);
                    }

                    if (res.warnMsg != null) {
                        responses.put(key + "-WARN",res.warnMsg);
                    }

                    // id сообщения сервера устанавливаем только если данное поле непустое
                    String warnMsgId;
                    // An empty warning id is skipped, just like a null one.
                    if ((warnMsgId = res.warnMsgId) != null && warnMsgId.length() > 0) {
                    	responses.put(key + "-WARNID", warnMsgId);
                    }

                    if (res.props != null) {
                        Enumeration e = res.props.propertyNames();

                        while (e.hasMoreElements()) {
                            String name = (String)e.nextElement();
                            responses.put(key + "-" + name, res.props.getProperty(name));
                        }
                    }
                }

                // The queue is emptied only after a complete pass or a stop; if an exception
                // escapes, the requests stay queued.
                requests.removeAllElements();
                keys.removeAllElements();
	    }
	
        } catch(Throwable ex) {
            ex.printStackTrace();
        }

        return responses;
    }


    /**
     * Синхронное групповое выполнение: данные всех запросов отправляются
     * одним запросом. Метод возвращает результат только тогда, когда
     * запрос выполнен.
     */
    public Hashtable doGroupWork(Consumer hook) {
        // признак того, что надо останавливать работу
        stopWork = false;
        try {
            TransportEngine engine = TransportEngine.getInstance();
            responses.clear();

	    synchronized (requests) {
                // данные всех запросов, объединяемых вместе
                Vector all = new Vector();
                // ключи этих запросов
                Vector groupKeys = new Vector();

                Request r = null;
                // All payloads are sent together, with the uid and parameters taken from the last
                // queued request.
                for (int i=0; i<requests.size(); i++) {
                    String key = (String)keys.elementAt(i);
                    r   = (Request)requests.elementAt(i);
                    all.addElement(r.data);
                    groupKeys.addElement(key);
                }

                // r is still null only when the queue is empty; in that case nothing is sent and
                // the queue stays unchanged.
                if (r == null) {
                    // пустой пакет
                    return responses;
                }

                // один запрос для группового выполнения
                Request r2 = new Request(null, r.uid, r.param, all);
                // наша идентификация для прерывания
                r2.requestId = r.requestId;

                currentRequest = r2;
                Response res = null;
                Exception err = null;
                try {
                    res = engine.doSyncRequest(r2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    err = ex;
                }

                  // When the whole group fails, every key maps to the same exception and the hook
                  // gets one ERR message per key.
                  if (err != null || res.data instanceof Exception) {
                      Exception ec = (err != null) ? err : (Exception) res.data;

                    Enumeration keysEnum = groupKeys.elements();
                    while (keysEnum.hasMoreElements()) {
                        String key = (String)keysEnum.nextElement();
                        responses.put(key, ec);
                        if (hook != null) {
                              hook.push("ERR:" + ec.getMessage());
                           }
                       }
                  } else {
                      // The reply is one flat sequence: for each key, a status record, then the
                      // result only when code is "0". For keys A and B with A failing, it reads
                      // statusA, statusB, resultB.
                      Vector         data =  (Vector) res.data;
                      Enumeration              e1 = data.elements();
                      Enumeration keysEnum = groupKeys.elements();

                      while (keysEnum.hasMoreElements()) {
                        String       key = (String) keysEnum.nextElement();
                        Object               ob = null;

                        // для каждого запроса идет статус (code/msg), а при code=0 за ним следует результат
                        DefaultContent dc = (DefaultContent)e1.nextElement();
                        Object code = dc.getFieldValue("code");
                        // A non-zero status consumes no result element, so the next element is the
                        // next key's status.
                        if (!code.equals("0")) {
                            String msg = (String) dc.getFieldValue("msg");
                            ob = new Exception(msg);
                        } else {
                            ob = e1.nextElement();
                        }
                        if (ob != null) {
                            responses.put(key, ob);
                        }

                        if (hook != null) {
                            if (ob instanceof Exception) {
                                hook.push("ERR:" + ((Exception)ob).getMessage());
                            } else {
                                hook.push("OK");
                            }
                        }
                    }
                  }

                requests.removeAllElements();
                keys.removeAllElements();
	    }

        } catch(Throwable ex) {
            ex.printStackTrace();
        }

        return responses;
    }

    /**
     * останов выполнения запроса. При этом результатом выполнения запроса
     * является то, что успело загрузиться до этого момента.
     */
    public void stopWork() {
        // The flag is set before the null check, so a stop requested between requests still ends
        // the loop.
        stopWork = true;
        Transport t = null;
	if (currentRequest==null) {
	    return;
	}
        // The transport is looked up by the current request's uid and parameters, the same way the
        // engine routes it.
        t = TransportEngine.getInstance().findTransportToService(currentRequest.uid,currentRequest.param);
        t.stopRequest(currentRequest.requestId);
    }
    
    
    public Object doPromisedWork(){
	throw new UnsupportedOperationException("RequestQuery: Method \"doPromisedWork\" is unsupported");
    }
    
    
    public Object doGroupPromisedWork(){
	throw new UnsupportedOperationException("RequestQuery: Method \"doGroupPromisedWork\" is unsupported");
    }
}
