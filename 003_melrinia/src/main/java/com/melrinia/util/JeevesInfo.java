/*
 * Record of a version string, a page size in bytes and a schema list, with public fields set
 * directly; toString puts each on its own line.
 */
package com.melrinia.util;

import java.util.Vector;

public class JeevesInfo{

    public String version;
    public int pageSize;
    public Vector schemas = new Vector();

    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("Jeeves version: ").append(version).append('\n');
        buf.append("page size: ").append(pageSize).append(" bytes").append('\n');
        buf.append("schemas:").append('\n');
        // Each schema prints via its own toString.
        for(int i=0; i < schemas.size(); i++)
            buf.append(schemas.elementAt(i)).append('\n');
        return buf.toString();
    }
}
