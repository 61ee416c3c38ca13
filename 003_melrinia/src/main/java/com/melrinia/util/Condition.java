package com.melrinia.util;

import java.text.SimpleDateFormat;

/** Base class for conditions that are applied to data nodes. */
abstract class Condition {
    /**
     * One shared formatter instance; the pattern prints milliseconds and a time-zone name.
     */
    public final static SimpleDateFormat dateFormat
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
    /**
     * These type codes have the same values as the TYPE_*_INDEX constants in Atoms, 0 to 9.
     */
    static final int TYPE_NIL = 0;
    static final int TYPE_STRING = 1;
    static final int TYPE_NUMBER = 2;
    static final int TYPE_BOOL = 3;
    static final int TYPE_VECTOR = 4;
    static final int TYPE_LIST = 5;
    static final int TYPE_NAME = 6;
    static final int TYPE_USER = 7;
    static final int TYPE_STRUCT = 8;
    static final int TYPE_JAVA_OBJECT = 9;
    static final int MODE_RETAIN = 0;
    static final int MODE_REPLACE = 1;
    static final int MODE_CLEAR = 2;

    abstract void setArgument(ObjectQuery field, Object value) throws DocSyncException;

    /** Tests object to see if satisfies the condition defined by subclass. */
    abstract boolean matches(DataNode object);

    abstract void prepare();

    abstract int precedence();

    abstract void apply(DataNode cond);
}
