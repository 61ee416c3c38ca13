/*
 * Enumerates response kinds; the constants are lower-case, so name() returns them exactly as
 * written.
 */
package com.melrinia.sinker.web.protocol;

public enum ResponseType {
    list,
    document,
    raw_doc,
    raw_properties,
    ref_list,
    multi_response,
    command,
    attach
}
