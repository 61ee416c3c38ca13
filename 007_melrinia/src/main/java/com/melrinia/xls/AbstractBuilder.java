/*
 * Base for the builders that turn export data into the map handed to the XLS template: build()
 * puts a header Store under "header" and the row list under "list". Rows come either from a
 * TermPair, where this object becomes the ResponseReader's sink before the reader runs, or from a
 * Hashtable holding a "LIST" of KeyValueContent or a "VIP_DATA" array. Subclasses supply the
 * header and turn each KeyValueContent into a row through processContent. The counter numbers rows
 * in arrival order.
 */
package com.melrinia.xls;

import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.ObservableItem;
import com.melrinia.ui.OwnedBuffer;
import com.melrinia.ui.ResponseReader;
import com.melrinia.ui.TermPair;
import com.sun.jmx.remote.internal.ArrayQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class AbstractBuilder implements OwnedBuffer, IBuilder {

    protected static final String HEADER_KEY = "header";
    protected static final String LIST_KEY = "list";
    protected Object source;
    protected Map result;
    protected List items;
    protected Map params;
    private int counter;

    /**
     * items and counter live as long as the instance, so a second build() would add rows to the
     * same list and continue the numbering.
     */
    public AbstractBuilder(Object source, Map params) {
        this.source = source;
        this.params = params;
        this.result = new HashMap();
        this.items = new ArrayList();
        this.counter = 0;
    }

    public AbstractBuilder(TermPair source) {
        this(source, null);
    }

    /**
     * A missing header leaves the "header" key out entirely; buildList as written never returns
     * null.
     */
    public Map build() {
        Store header = buildHeader();
        if (header != null) {
            result.put(HEADER_KEY, header);
        }
        List list = buildList();
        if (list != null) {
            result.put(LIST_KEY, list);
        }
        return result;
    }

    abstract protected Store buildHeader();

    /**
     * The only sink method that does work: opId and rightPageRef are dropped, and each pushed row
     * goes to processContent.
     */
    public void altPush(KeyValueContent data, String opId, String rightPageRef) {
        processContent(data);
    }

    protected abstract void processContent(KeyValueContent data);

    /**
     * The remaining sink callbacks do nothing, and setOwner and release always return true, so
     * data pushed through them is discarded.
     */
    public void altPush(KeyValueContent data, String opId) {
    }

    public void flushBuffer() {
    }

    public void prepareBuffer() {
    }

    public String getName() {
        return null;
    }

    public void push(Object arg0) {
    }

    public boolean setOwner(String arg0) {
        return true;
    }

    public boolean release(String owner) {
        return true;
    }

    public void push(Object arg0, String arg1) {
    }

    protected List buildList() {
        if (source instanceof TermPair) {
            ResponseReader r = ((TermPair) source).getRight();
            // The sink must be set before run(); rows pushed while the reader runs land in items,
            // which is returned afterwards.
            r.setSink(this);
            r.run();
            return items;
        }
        // A Hashtable with neither key, or any other source type, yields an empty list.
        if (source instanceof Hashtable) {
            Hashtable ht = (Hashtable) source;
            if (ht.containsKey("LIST")) {
                List list = (List) ht.get("LIST");
                for (int i = 0; i < list.size(); i++) {
                    processContent((KeyValueContent) list.get(i));
                }
            } else if (ht.containsKey("VIP_DATA")) {
                // VIP_DATA rows bypass processContent: items is replaced by a queue sized to the
                // array, and its rows carry no index.
                ObservableItem obv[] = (ObservableItem[]) ht.get("VIP_DATA");
                items = new ArrayQueue(obv.length);
                for (int i = 0; i < obv.length; i++) {
                    items.add(new ReportVipStore(obv[i]));
                }
            }
        }
        return items;
    }

    /**
     * Pre-increment makes the first row index 1.
     */
    protected int nextIndex(){
        return ++counter;
    }

    /**
     * Null becomes "" so the row and header maps hold an empty string rather than null.
     */
    protected Object orEmpty(Object o) {
        return (null == o) ? "" : o;
    }
}
