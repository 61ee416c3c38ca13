/*
 * Plain holder for database facts filled in by getInfo; toString prints the version, the page size
 * in bytes and each schema entry on its own line.
 */
package serial;

import java.util.Vector;

public final class DatabaseInfo
{
    public String version;
    public int pageSize;
    public Vector schemas=new Vector();
    
    
    public final String toString() 
    {
        StringBuffer sb=new StringBuffer("Jeeves version: ");
        sb.append(version).append('\n');
        sb.append("page size: ").append(pageSize);
        sb.append(" bytes\n");
        sb.append("schemas:\n");
        int i=0;
        while ( i < schemas.size() )
        {
            sb.append(schemas.elementAt(i)).append('\n');
            i++;
        }
        return sb.toString();
    }
}
