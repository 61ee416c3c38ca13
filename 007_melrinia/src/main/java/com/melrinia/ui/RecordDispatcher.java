package com.melrinia.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.hssf.record.llll111II;

/**
 * Dispatches Records to <code>RecordListener</code>s and
 * <code>AbortableRecordListener</code>s registered for their sid.
 * Records without a registered listener are ignored.
 *
 * @see RecordListener
 * @see AbortableRecordListener
 * @see llll111II
 */

public class RecordDispatcher {
    /**
     * Used to dispatch records based on their sid, to the list of registered listeners
     * for that record.  The Keys in this map are the sids of various records and the
     * Objects are all List's.  The list contains the listeners that care about
     * that record.  The objects in the list may be of type RecordListener or
     * AbortableRecordListener
     */
    private HashMap listeners = new HashMap(50);

    /**
     * creates a Record dispatcher
     */
    public RecordDispatcher() {
        // no special action needed
    }

    /**
     * register the <CODE>listener</CODE> to receive notification from this
     * RecordDispatcher when records with <CODE>sid</CODE> come into the
     * Dispatcher (via <code>dispatch</code>).
     *
     * @param listener The RecordListener to register
     * @param sid      the sid of the record
     * @see #dispatch
     */
    public void register(RecordListener listener, short sid) {
        // Sids are boxed so that equal values find the same list. Listeners keep registration
        // order, and registering one twice makes it get called twice.
        Object list = listeners.get(new Short(sid));
        if (list != null) {
            List lvect = (List) list;
            lvect.add(listener);
        } else {
            List lvect = new ArrayList(1);

            lvect.add(listener);
            listeners.put(new Short(sid), lvect);
        }
    } // end register()

    /**
     * Register the listener for all known record sids
     *
     * @param listener The RecordListener to be invoked.
     */
    public void registerAll(RecordListener listener) {
        // Registers the listener once for each sid in the returned array.
        short[] Is = org.apache.poi.hssf.record.l1IlI11I1.I1llIlll();
        for (int i = 0; i < Is.length; i++) {
            register(listener, Is[i]);
        }
    }

    /**
     * dispatches the <CODE>record</CODE> to the listeners
     * registered via <CODE>register</CODE>. An abortable listener that
     * returns a non-zero value stops the dispatching and that value is returned.
     *
     * @param rec the Record we're dispatching
     * @throws RecordException if a listener fails
     * @see #register
     * @see RecordListener
     */
    protected short dispatch(llll111II rec) throws RecordException {
        // Records whose sid has no listener return 0 without any call.
        Object recs = listeners.get(new Short(rec.getSid()));
        short userSid = 0;
        if (recs != null) {
            List lvect = (List) recs;
            for (int i = 0; i < lvect.size(); i++) {
                Object obj = lvect.get(i);
                if (obj instanceof AbortableRecordListener) {
                    // The first non-zero result stops dispatch; later listeners are not called for
                    // this record.
                    userSid = ((AbortableRecordListener) obj).abortableProcessRecord(rec);

                    if (userSid != 0) {
                        return userSid;
                    }
                } else {
                    ((RecordListener) obj).processRecord(rec);
                }
            }
        }
        return userSid;
    }

}
