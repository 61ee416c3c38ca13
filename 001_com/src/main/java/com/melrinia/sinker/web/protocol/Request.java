/*
 * Holds one incoming request: the consumer, a uid, a payload, and parameters copied from
 * Properties into a case-insensitive RequestParam.
 */
package com.melrinia.sinker.web.protocol;

import com.melrinia.service.Consumer;

import java.util.Properties;

public class Request {

    public Consumer cons;

    public String uid;

    public Request(Consumer cons, String uid, Properties p, Object data) {
        this.cons = cons;
        this.uid = uid;

        RequestParam param = new RequestParam();
        // Each key is cast to String, so a non-String key throws ClassCastException; values are
        // copied as they are.
        for (Object k : p.keySet()) {
            param.put((String) k, p.get(k));
        }

        this.param = param;
        this.data = data;
    }

    public RequestParam param;

    public Object data;

    /**
     * Stays -1 until a caller assigns an id.
     */
    public int requestId = -1;
}
