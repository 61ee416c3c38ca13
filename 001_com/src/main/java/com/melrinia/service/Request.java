/*
 * Bundles the reply consumer, service uid, named parameters and payload for one call. requestId
 * stays -1 unless a queue assigns one. The constructors accept parameters either as Properties or
 * as a flat name/value sequence.
 */
package com.melrinia.service;

import java.util.Properties;
import java.util.Vector;

public class Request {
    public String  uid;
    public Properties param;
    public Consumer cons;
    public Object  data;
    public int requestId = -1;

    public Request(Consumer cons, String uid, Properties param, Object content) {
        this.cons  = cons;
        this.uid   = uid;
        this.param = param;
	this.data  = content;
    }

    public Request(Consumer cons, String uid, Vector param, Object content) {
        this.cons  = cons;
        this.uid   = uid;
	this.data  = content;

        // элементы вектора идут парами: имя, значение
        if (param != null) {
            this.param = new Properties();
            // Pairs are read as name at even index and value at odd index. Because size/2
            // truncates, 5 elements give 2 pairs and the last is dropped. A null vector leaves
            // param null.
            for (int i = 0; i < param.size()/2; i++) {
                this.param.put((String)param.elementAt(i*2),(String)param.elementAt(i*2+1));
            }
        }
    }

    public Request(Consumer cons, String uid, String[] param, Object content) {
        this.cons  = cons;
        this.uid   = uid;
	this.data  = content;

        // элементы массива идут парами: имя, значение
        if (param != null) {
            this.param = new Properties();
            // Same pairing as the Vector form, for example {"a","1","b"} yields only a=1.
            for (int i = 0; i < param.length/2; i++) {
                this.param.put(param[i*2],param[i*2+1]);
            }
        }
    }
}
