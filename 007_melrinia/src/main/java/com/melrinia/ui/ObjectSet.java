/*
 * Holds id/object pairs in insertion order and offers indexed access, reverse lookup from object
 * to id, enumeration, and in-place sorting by a named field of the stored records. Entries come in
 * through the package-private add. After close drops the storage, size, get, getId, idOf, elements
 * and sort throw ChainedRuntimeException. Sorting picks a comparator from the field's declared
 * type, merge-sorts a copy and writes it back ascending or reversed.
 */
package com.melrinia.ui;

import java.util.Enumeration;
import java.util.Vector;

public class ObjectSet {
	private Vector entries = new Vector();

	private static final int MIN_MERGE_SIZE = 7;

	ObjectSet() {
	}

	void add(long id, Object object) {
		entries.addElement(new KeyValueEntry(id, object));
	}

	public int size() {
		if (entries == null) {
			throw new ChainedRuntimeException("ObjectSet closed");
		}
		return entries.size();
	}

	public Object get(int index) {
		if (entries == null) {
			throw new ChainedRuntimeException("ObjectSet closed");
		}
		KeyValueEntry item = (KeyValueEntry) entries.elementAt(index);
		return item.value;
	}

	public Long getId(int index) {
		if (entries == null) {
			throw new ChainedRuntimeException("ObjectSet closed");
		}
		KeyValueEntry item = (KeyValueEntry) entries.elementAt(index);
		return new Long(item.key);
	}

	public Long idOf(Object object) {
		if (entries == null) {
			throw new ChainedRuntimeException("ObjectSet closed");
		}
		// The scan runs from the end, so when an object was added more than once, the id of the
		// latest entry is returned; matching uses the stored value's equals.
		for (int i = entries.size() - 1; i >= 0; i--) {
			KeyValueEntry item = (KeyValueEntry) entries.elementAt(i);
			if (item.value.equals(object)) {
				return new Long(item.key);
			}
		}
		throw new ChainedRuntimeException("Object not found");
	}

	public Enumeration elements() {
		if (entries == null) {
			throw new ChainedRuntimeException("ObjectSet closed");
		}
		return new UnwrappingEnumeration(entries.elements());
	}

	public void sort(String field, String direction) {
		if (entries == null) {
			throw new ChainedRuntimeException("ObjectSet closed");
		}
		if (entries.size() == 0) {
			return;
		}
		// The record template and field accessor are taken from the first entry alone, so every
		// entry is expected to share its record type.
		KeyValueEntry head = (KeyValueEntry) entries.elementAt(0);
		RecordTemplate template = (RecordTemplate) TypeRegistry.forObject(head.value);
		FieldAccessor accessor = template.findField(field);
		ComparatorFactory2 comparator = comparatorFor(accessor.getDescriptor().getType());
		int size = entries.size();
		KeyValueEntry[] a = new KeyValueEntry[size];
		entries.copyInto(a);
		// aux starts as a full copy because mergeSort uses its dest argument as both a working
		// buffer and the output; the sorted order ends up in aux, not in a.
		KeyValueEntry[] aux = (KeyValueEntry[]) a.clone();
		mergeSort(comparator, accessor, a, aux, 0, aux.length, 0);
		// A null, empty or "+" direction keeps ascending order. Any other value writes aux back
		// reversed: with size 3, aux[0] goes to index 2 and aux[2] to index 0.
		if ((direction == null) || (direction.length() == 0) || ("+".equals(direction))) {
			for (int i = 0; i < size; i++) {
				entries.setElementAt(aux[i], i);
			}
		} else {
			int i = 0;
			int j = size - 1;
			while (i < size) {
				entries.setElementAt(aux[i], j);
				i++;
				j--;
			}
		}
	}

	/**
	 * The field type is matched by identity. DOUBLE and DECIMAL both use DecimalComparator, and a
	 * type not listed here throws.
	 */
	private ComparatorFactory2 comparatorFor(Class type) {
		if (type == RecordTemplate.INT_TYPE) {
			return new IntComparator();
		}
		if (type == RecordTemplate.LONG_TYPE) {
			return new LongComparator();
		}
		if (type == RecordTemplate.DOUBLE_TYPE) {
			return new DecimalComparator();
		}
		if (type == RecordTemplate.DECIMAL_TYPE) {
			return new DecimalComparator();
		}
		if (type == RecordTemplate.DATE_TYPE) {
			return new DateComparator();
		}
		if (type == RecordTemplate.STRING_TYPE) {
			return new StringComparator();
		}
		if (type == RecordTemplate.BOOLEAN_TYPE) {
			return new BooleanComparator(null);
		}
		if (type == RecordTemplate.CHAR_TYPE) {
			return new CharComparator();
		}
		if (type == RecordTemplate.INT_TYPE) {
			return new IntComparator();
		}
		if (type == RecordTemplate.BYTE_TYPE) {
			return new ByteComparator();
		}
		if (type == RecordTemplate.OBJECT_TYPE) {
			return new ObjectComparator(null);
		}
		throw new ChainedRuntimeException("Cannot get comparator for type " + type);
	}

	// Сортировка слиянием по значению поля; результат оказывается в dest.
	private static void mergeSort(ComparatorFactory2 c, FieldAccessor f, KeyValueEntry[] src, KeyValueEntry[] dest,
			int low, int high, int off) {
		int length = high - low;
		// Runs shorter than 7 are insertion-sorted in place within dest. The inner loop stops at
		// the first pair already in order, so equal values keep their relative order.
		if (length < MIN_MERGE_SIZE) {
			for (int i = low; i < high; i++) {
				for (int j = i; j > low; j--) {
					if (c.compare(f.get(dest[(j - 1)].value), f.get(dest[j].value)) <= 0) {
						break;
					}
					swap(dest, j, j - 1);
				}
			}
			return;
		}
		int destLow = low;
		int destHigh = high;
		// off shifts the source indices. Each recursive call passes its negation, and the top call
		// passes 0.
		low += off;
		high += off;
		int mid = (low + high) >> 1;
		// The halves are sorted into src with the two arrays' roles swapped, so the merge below
		// reads from src and writes into dest.
		mergeSort(c, f, dest, src, low, mid, -off);
		mergeSort(c, f, dest, src, mid, high, -off);
		// If the lower half's last value is not greater than the upper half's first, the halves
		// are already in order and are copied across in one block.
		if (c.compare(f.get(src[(mid - 1)].value), f.get(src[mid].value)) <= 0) {
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}
		int p = low;
		int q = mid;
		for (int i = destLow; i < destHigh; i++) {
			// The lower half's head is taken while it exists and is not greater than the upper
			// head, which keeps equal elements in their original order.
			if ((q >= high)
					|| ((p < mid) && (c.compare(f.get(src[p].value), f.get(src[q].value)) <= 0)))
				dest[i] = src[(p++)];
			else {
				dest[i] = src[(q++)];
			}
		}
	}

	private static void swap(Object[] x, int a, int b) {
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	/**
	 * Releases the entries; every later call to a checking accessor throws "ObjectSet closed".
	 */
	public void close() {
		entries = null;
	}

	public String toString() {
		return entries.toString();
	}
}
