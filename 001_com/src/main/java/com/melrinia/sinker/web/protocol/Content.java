package com.melrinia.sinker.web.protocol;

import java.util.LinkedHashMap;

/**
 * A record of string fields (name - value), in the order they were put; the body of requests and
 * responses passed to the page.
 */
public class Content extends LinkedHashMap<String, String> {
}
