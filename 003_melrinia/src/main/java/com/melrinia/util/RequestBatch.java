/*
 * Queues named service requests and sends them through the TransportEngine singleton, either one
 * by one in executeAll or packed into a single request in executeBatched. Both methods clear the
 * shared results table and refill it keyed by request name. They empty the queue after the loop
 * and report "OK" or "ERR:" plus a message to an optional ResultHandler. Both return the same
 * Hashtable instance, so a later call overwrites what an earlier caller holds. A Throwable
 * escaping either method's body is printed and swallowed.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class RequestBatch {

  private int batchId;
  
  /**
   * Parallel to requestNames: the request at index i is named by the entry at index i, and
   * addRequest appends to both.
   */
  private Vector requests;
  
  private Vector requestNames;
  
  private Hashtable results;
  
  public RequestBatch() {
    this(1);
  }

  public RequestBatch(int batchId) {
    this.batchId = batchId;
    this.requests = new Vector();
    this.requestNames = new Vector();
    this.results = new Hashtable();
  }
  
  public void addRequest(String name, String uid, Properties params, Object data) {
    requestNames.addElement(name);
    requests.addElement(new ServiceRequest(null, uid, params, data));
  }

  public void addRequest(String name, String uid, Vector params, Object data) {
    requestNames.addElement(name);
    requests.addElement(new ServiceRequest(null, uid, params, data));
  }
  
  
  public Hashtable executeAll(ResultHandler res) {
    try {
      TransportEngine registry = TransportEngine.getInstance();
      results.clear();
      // Locks the queue for the whole send loop and the clearing, so two execute calls on one
      // batch run one after the other.
      synchronized (requests) {
        for (int i = 0; i < requests.size(); i++) {
          String name = (String) requestNames.elementAt(i);
          ServiceRequest req = (ServiceRequest) requests.elementAt(i);
          Response resp = null;
          try {
            resp = registry.send(req);
          }
          catch (Exception e) {
            e.printStackTrace();
            // A failed send stores the exception itself as that name's result, and continue skips
            // the response handling; later requests are still sent.
            results.put(name, e);
            if (res != null) {
              res.onResult("ERR:"+e.getMessage());
            }
            continue;
          }
          if (res != null) {
            // A response whose data is an Exception is reported as ERR but still stored as the
            // result below.
            if (resp.data instanceof Exception) {
              res.onResult("ERR:"+((Exception)resp.data).getMessage());              
            }
            else res.onResult("OK");
          }
          // Hashtable rejects null values, so null response data throws here; the outer catch ends
          // the call, the remaining requests are skipped and the queue is left as is.
          results.put(name, resp.data);
          if (resp.version != null) {
            // Extra keys are derived from the name: a request "load" gets "load-VERSION",
            // "load-WARN" and, for a response property "rows", "load-rows".
            results.put(name + "-VERSION", resp.version);
          }
          if (resp.warnMsg != null) {
            results.put(name + "-WARN", resp.warnMsg);
          }
          if (resp.props != null) {
            for (Enumeration en = resp.props.propertyNames(); en.hasMoreElements(); ) {
              String propName = (String)en.nextElement();
              Object pv = resp.props.getProperty(propName);
              results.put(name+"-"+propName, pv);
            }
          }
        }
        // Reached only after every request was handled; if a Throwable escapes the loop, all
        // queued requests stay queued.
        requests.removeAllElements();
        requestNames.removeAllElements();
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return results;
  }

  public Hashtable executeBatched(ResultHandler res) {
    try {
      TransportEngine registry = TransportEngine.getInstance();
      results.clear();
      Vector reqs = new Vector();
      Vector names = new Vector();
      ServiceRequest srcReq = null;
      synchronized (requests) {
        // Collects each queued request's context; the combined request takes queryName and
        // parameters from the last queued request only.
        for (int i = 0; i < requests.size(); i++) {
          String name = (String) requestNames.elementAt(i);
          srcReq = (ServiceRequest) requests.elementAt(i);
          reqs.addElement(srcReq.context);
          names.addElement(name);
        }
        // An empty queue leaves srcReq null, and the cleared, empty table is returned without
        // sending anything.
        if (srcReq == null) {
          return results;
        }
        ServiceRequest req = new ServiceRequest(null, srcReq.queryName, srcReq.parameters, reqs);
        Response resp = null;
        Exception err = null;
        try {
          resp = registry.send(req);
        }
        catch (Exception e) {
          e.printStackTrace();
          err = e;
        }
        // A transport failure or an Exception payload gives every queued name the same exception.
        if (err != null || resp.data instanceof Exception) {
          Exception e = (err != null) ? err : (Exception) resp.data;
          for(Enumeration en = names.elements(); en.hasMoreElements(); ) {
            String name = (String) en.nextElement();
            results.put(name, e);
            if (res != null) {
              res.onResult("ERR:"+e.getMessage());              
            }
          }
        }
        else {
          // The response vector holds a status record per name, followed by a data element only
          // when that status is a success; for three names with the middle one failing it reads
          // status, data, status, status, data.
          Vector responses = (Vector)resp.data;
          Enumeration en = responses.elements();
          Enumeration nn = names.elements();
          while(nn.hasMoreElements()) {
            String name = (String) nn.nextElement();
            DefaultContent dc = (DefaultContent) en.nextElement();
            Object obj = null;
            // Any code other than "0" turns the record's msg field into an Exception, and no data
            // element is consumed for it.
            if (!dc.getFieldValue("code").equals("0")) {
              obj = new Exception((String)dc.getFieldValue("msg"));
            }
            else {
              obj = en.nextElement();
            }
            results.put(name, obj);
            if (res != null) {
              if (obj instanceof Exception) {
                res.onResult("ERR:"+((Exception)obj).getMessage());
              }
              else res.onResult("OK");
            }
          }
        }
        requests.removeAllElements();
        requestNames.removeAllElements();
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return results;
  }

}
