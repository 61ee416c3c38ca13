/*
 * A thread-safe hash map from arbitrary object keys to string values.
 */
package com.melrinia.ui;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("serial")
class ConcurrentStringMap extends ConcurrentHashMap<Object, String> {

}
