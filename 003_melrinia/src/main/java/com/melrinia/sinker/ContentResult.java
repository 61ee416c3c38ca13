/*
 * Holds a loader result: one header plus a Vector of row contents. toString gives a one-line
 * summary such as "Count=3;Header=...", with the header's newlines turned into semicolons.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;

import java.util.Vector;

public class ContentResult {
	public DefaultContent header;
	public Vector rows;

    @Override
    public String toString() {
        StringBuffer rslt = new StringBuffer();
        if (rows != null)
            rslt.append("Count=").append(rows.size());
        if (header != null)
            rslt.append(";Header=").append(header.toString().replace('\n', ';'));
        return rslt.toString();
    }
}
