/*
 * Collects command messages for one named transaction and sends them as a single batch.
 * addContentItem and addObjectItem copy properties and convert content into message elements, then
 * pass the message to addItem. addItem keys each message by its name or a generated id and queues
 * it. execute wraps the queued messages in a RequestBatch under the key "TRANSACTION". It then
 * either records a returned Throwable as the failure or indexes the returned messages by command
 * id, and the getters read what the last execute left.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ServiceRequest {

    private String url;
    private String transactionName;
    private Hashtable itemsByName;
    private Hashtable responseItems;
    private Vector pendingItems;
    private Vector responses;
    private Throwable failure;
    private String encoding;
    private int  idCounter;

    public ServiceRequest(String transType, String transUrl) {
        url = transUrl;
        transactionName = transType;
        // Cp1251 is the default charset for turning String content into bytes in appendContent.
        encoding = "Cp1251";
        itemsByName = new Hashtable();
        pendingItems = new Vector();
    }

    public void addItem(String name, CommandMessage item) {
        String id = name;
        if ( id==null ) {
            // Unnamed items get ids from a counter, such as TR_ID_0 and TR_ID_1. Reusing an id
            // replaces the entry in itemsByName, but both messages stay in pendingItems.
            id = "TR_ID_" + (idCounter++);
        }
        itemsByName.put(id, item);
        item.setCommandId(id);
        pendingItems.addElement(item);
    }

    public void addContentItem(String name, String type, Properties properties, com.melrinia.document.DocumentData content) {
        CommandMessage newItem = new CommandMessage(type);
        if (properties!=null) {
            // propertyNames also walks the Properties defaults, so inherited keys are copied into
            // the message as well.
            for (Enumeration keys=properties.propertyNames();
                 keys.hasMoreElements(); ) {
                String key=(String)keys.nextElement();
                String value=properties.getProperty(key);
                newItem.setProperty(key, value);
            }
        }
        appendContent(newItem, content);
        addItem(name, newItem);
    }

    /**
     * Converts content by type, checked in order so the first match wins. DefaultContent is added
     * as is, and DocumentData becomes a UnicodeContent copy without its Content-Type key. File and
     * String become PropertySource elements, and a Vector is handled element by element through
     * recursion. Null or any other type adds nothing.
     */
    private void appendContent(CommandMessage destination,
                                  Object content) {
          if (content instanceof DefaultContent) {
            destination.addElement(
                    content //in this case will be passed by ref
            );
          } else if (content instanceof com.melrinia.document.DocumentData) {
            DefaultContent raw = ((com.melrinia.document.DocumentData)content).toContent();
            com.melrinia.document.UnicodeContent unicode = new com.melrinia.document.UnicodeContent();
            for (int i=0;i<raw.getNumKeys();i++) {
                if (!"Content-Type".equals(raw.getKey(i))) {
                    unicode.add(raw.getKey(i), raw.getValue(i));
                }
            }
            destination.addElement(unicode);
          } else if (content instanceof File) {
            destination.addElement(
                    new PropertySource((File)content, null)
            );
          } else if (content instanceof String) {
              try {
                  destination.addElement(
                          new PropertySource(((String)content).getBytes(encoding==null ? "Cp1251" : encoding), null)
                  );
              } catch (UnsupportedEncodingException e) {
                  throw new IllegalArgumentException(e.getMessage());
              }
          } else if (content instanceof Vector) {
            Vector occurances = (Vector)content;
            for (int i=0;i<occurances.size();i++) {
                appendContent(destination, occurances.elementAt(i));
            }
          }
    }

    public void addObjectItem(String name, String type, Properties properties, Object content) {
        CommandMessage newItem = new CommandMessage(type);
        if (properties!=null) {
            for (Enumeration keys=properties.propertyNames();
                 keys.hasMoreElements(); ) {
                String key=(String)keys.nextElement();
                String value=properties.getProperty(key);
                newItem.setProperty(key, value);
            }
        }
        appendContent(newItem, content);
        addItem(name, newItem);
    }

    public boolean execute(ResultHandler handler) {
        // Locks on pendingItems, so concurrent execute calls on one request run one after another.
        synchronized (pendingItems) {
            // responses and the id map are replaced on every call, while failure is not reset and
            // keeps the last Throwable recorded.
            responses = new Vector();
            responseItems = new Hashtable();
            Properties reqProperties = new Properties();
            // The URL property is set only for a non-blank url, such as "x" but not "  ".
            if (url != null && url.trim().length() > 0) {
                reqProperties.put("URL", url);
            }
            reqProperties.put("Format", "gzip");
            reqProperties.put("Content-Type", "command");

                RequestBatch batch = new RequestBatch();
                batch.addRequest("TRANSACTION", transactionName, reqProperties, pendingItems);

                // The result is read back under the same key the request was added with. A result
                // that is neither a Throwable nor a Vector, including null, makes execute return
                // false without setting failure.
                Object result = batch.executeAll(handler).get("TRANSACTION");
                if (result instanceof Throwable) {
                    failure = (Throwable)result;
                } else if (result instanceof Vector) {
                    Vector respItems = (Vector)result;
                    for (int i=0;i<respItems.size();i++) {
                          String id = ((CommandMessage)respItems.elementAt(i)).getCommandId();
                          // Responses without a command id stay in responses but can't be looked
                          // up through responseItems.
                          if (id != null) {
                              responseItems.put(id, respItems.elementAt(i));
                          }
                          //map names of results with their CommandIds
                    }
                    responses = respItems;
                    return true;
                }

            return false;
        }
    }

    public Throwable getFailure() {
        return failure;
    }

    public Vector getResponses() {
        return responses;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public String getUrl() {
        return url;
    }

    public Hashtable getResponseItems() {
        return responseItems;
    }


    public String getEncoding() {
        return encoding;
    }


    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

}
