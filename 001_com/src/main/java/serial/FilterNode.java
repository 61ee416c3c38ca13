/*
 * Abstract base of filter expression nodes: each accepts tokens, normalizes to a state number,
 * validates, fills a FieldNode context and tests a FieldNode for a match.
 */
package serial;

import java.text.SimpleDateFormat;

abstract class FilterNode
{
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");

    private static int STATE_ZERO=0;
    private static int STATE_ONE=1;
    private static int STATE_TWO=2;

    abstract void addToken(Object tok) throws CountersException;
    
    abstract int normalize();
    abstract void validate() throws CountersException;
    abstract boolean matches2(FieldNode f);
    abstract void fillContext(FieldNode f);
 
}
