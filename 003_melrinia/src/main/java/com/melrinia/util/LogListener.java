/*
 * Receiver for logged events: five level constants 0 to 4, six event callbacks each given a type,
 * message and value, and onRange, which also gets min, max and average.
 */
package com.melrinia.util;

public interface LogListener {

    int LEVEL_0 = 0;

    int LEVEL_1 = 1;

    int LEVEL_2 = 2;

    int LEVEL_3 = 3;

    int LEVEL_4 = 4;

    void onEvent1(int type, String msg, long value);

    void onEvent2(int type, String msg, long value);

    void onEvent3(int type, String msg, long value);

    void onEvent4(int type, String msg, long value);

    void onEvent5(int type, String msg, long value);

    void onRange(int type, String msg, long value, long min, long max, long avg);

    void onEvent6(int type, String msg, long value);
}
