package serial;

import java.util.Vector;

/**
 * Base class for handlers that serialize objects field by field.
 * The fields are kept sorted by name.
 */
public abstract class ObjectHandler extends TypeDescriptor {
    /**
     * Sorted by name once loadFields has run. The serialized field order and the index-based reads
     * in ReflectObjectHandler both depend on this order.
     */
    public FieldInfo[] fields;
    
    public ObjectHandler(int kind, Class type) {
        super(kind, type);
    }
    
    public final void loadFields(Vector fieldVec) {
        this.fields = new FieldInfo[fieldVec.size()];
        fieldVec.copyInto(fields);
        sortFields(fields);
    }
    
    /**
     * Linear scan where the first match wins. A missing name throws instead of returning -1.
     */
    private int indexOf(String name) {
        FieldInfo[] fields = this.fields;
        int length = fields.length;
        for (int i = 0;i < length;i++) {
            FieldInfo field = fields[i];
            if (field.name.equals(name)) {
                return i;
            }
        }
        throw new SerialException("Field not found");
    }
    
    public final FieldInfo getField(String name) {
        FieldInfo[] fields = this.fields;
        int length = fields.length;
        for (int i = 0;i < length;i++) {
            FieldInfo field = fields[i];
            if (field.name.equals(name)) {
                return field;
            }
        }
        throw new SerialException("Field not found");
    }
    
    /**
     * No bounds check is made; an index outside 0 to fields.length-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final FieldInfo getFieldAt(int index) {
        return fields[index];
    }
    
    public final int getFieldCount() {
        return fields.length;
    }
    
    /**
     * aux starts as a copy, so both arrays hold the same fields when mergeSort begins swapping
     * their roles.
     */
    private static void sortFields(FieldInfo[] fields) {
        FieldInfo[] aux = fields.clone();
        mergeSort(aux, fields, 0, fields.length);
    }
    
    /**
     * Stable merge sort by name. src and dest swap roles at each level, and ties take the left
     * item, so equal names keep their input order. Ranges shorter than 7 use insertion sort in
     * place.
     */
    private static void mergeSort(FieldInfo[] src, FieldInfo[] dest, int low, int high) {
        int length = high - low;
        
        // Insertion sort on smallest arrays
        if (length < 7) {
            for (int i=low; i<high; i++)
            for (int j=i; j>low &&
                (dest[j-1].name.compareTo(dest[j].name) > 0); j--)
            swap(dest, j, j-1);
            return;
        }
        
        // Recursively sort halves of dest into src
        int destLow  = low;
        int destHigh = high;
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid);
        mergeSort(dest, src, mid, high);
            
        // If list is already sorted, just copy from src to dest.  This is an
        // optimization that results in faster sorts for nearly ordered lists.
        if (src[mid-1].name.compareTo(src[mid].name) <= 0) {
           System.arraycopy(src, low, dest, low, length);
           return;
        }
        // Merge sorted halves (now in src) into dest
        for(int i = destLow, p = low, q = mid; i < destHigh; i++) {
            if (q >= high || p < mid && src[p].name.compareTo(src[q].name) <=0)
            dest[i] = src[p++];
            else
            dest[i] = src[q++];
        }
    }
    
    private static void swap(FieldInfo[] array, int i, int j) {
       FieldInfo tmp = array[i];
       array[i] = array[j];
       array[j] = tmp;
    }
}
