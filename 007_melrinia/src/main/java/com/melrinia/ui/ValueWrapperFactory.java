/*
 * Chooses a ComparatorFactory2 wrapper by the value's exact runtime class: null gets NullWrapper,
 * each of the eight RecordTemplate classes gets its own wrapper, with CLASS_3 and CLASS_4 sharing
 * Wrapper3, and anything else, subclasses included, gets DefaultWrapper.
 */
package com.melrinia.ui;

public class ValueWrapperFactory {
    public static ComparatorFactory2 wrap(Object o) {
        if (o == null) {
            return new NullWrapper();
        }
        Class cl = o.getClass();
        if (cl == RecordTemplate.CLASS_1) {
            return new Wrapper1(o);
        }
        if (cl == RecordTemplate.CLASS_2) {
            return new Wrapper2(o);
        }
        if (cl == RecordTemplate.CLASS_3) {
            return new Wrapper3(o);
        }
        if (cl == RecordTemplate.CLASS_4) {
            return new Wrapper3(o);
        }
        if (cl == RecordTemplate.CLASS_5) {
            return new Wrapper5(o);
        }
        if (cl == RecordTemplate.CLASS_6) {
            return new Wrapper6(o);
        }
        if (cl == RecordTemplate.CLASS_7) {
            return new Wrapper7(o);
        }
        if (cl == RecordTemplate.CLASS_8) {
            return new Wrapper8(o);
        }
        return new DefaultWrapper(o);
    }
}
