package serial;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Ordered collection of objects together with their object ids.
 */
public final class ObjectSet {

	private Vector entries = new Vector();
	private static final int MERGESORT_THRESHOLD = 7;

	/** Constructs a new ObjectSet */
	ObjectSet() {
	}

	/**
	 * Adds an object to this collection.
	 * NOTE Objects are stored in order of addition.
	 *
	 * @param key the object id
	 * @param object the object
	 */
	final void add(long key, Object object) {
		entries.addElement(new ObjectSetEntry(key, object));
	}

	/**
	 * Determines the number of objects in the ObjectSet
	 *
	 * @return The number of objects in the ObjectSet
	 */
	public final int getObjectCount() {
		if (entries == null) {
			throw new DatabaseFormatException("ObjectSet closed");
		}
		return entries.size();
	}

	/**
	 * Returns the object in the given position.
	 *
	 * @param pos The position in the ObjectSet
	 * @return The object in the given position.
	 */
	public final Object getObject(int pos) {
		if (entries == null) {
			throw new DatabaseFormatException("ObjectSet closed");
		}
		ObjectSetEntry entry = (ObjectSetEntry) entries.elementAt(pos);
		return entry.value;
	}

	/**
	 * Returns the ID of the object in the given position.
	 *
	 * @param pos The position in the ObjectSet
	 * @return The oid of the object in the given position.
	 */
	public final Long getObjectID(int pos) {
		if (entries == null) {
			throw new DatabaseFormatException("ObjectSet closed");
		}
		ObjectSetEntry entry = (ObjectSetEntry) entries.elementAt(pos);
		return new Long(entry.key);
	}

	/**
	 * Returns the ID of the object in the ObjectSet.
	 *
	 * @param obj The object whose oid to return
	 * @return The oid of the given object
	 * @throws DatabaseFormatException If object is not contained
	 */
	public final Long getObjectID(Object obj) {
		if (entries == null) {
			throw new DatabaseFormatException("ObjectSet closed");
		}
		// Searches from the end, so when objects are equal the last-added one's id is returned. A
		// null value stored in the set throws NullPointerException here.
		for (int  i = entries.size() - 1; i >= 0; i--) {
			ObjectSetEntry entry = (ObjectSetEntry) entries.elementAt(i);
			if (entry.value.equals(obj)) {
				return new Long(entry.key);
			}
		}
		throw new DatabaseFormatException("Object not found");
	}

	/**
	 * Returns a new enumerator to enumerate the objects within the ObjectSet
	 *
	 * @return A new ObjectSetEnumerator instance
	 */
	public final Enumeration enumerateObjects() {
		if (entries == null) {
			throw new DatabaseFormatException("ObjectSet closed");
		}
		return new ObjectSetEnumerator(entries.elements());
	}

	/**
	 * Sorts this ObjectSet by the given field.
	 *
	 * @param field name of the field to sort by
	 * @param sequence '+', null or empty for increasing sort order,
	 * anything else for decreasing.
	 */
	public final void sort(String field, String sequence) {
		if (entries == null) {
			throw new DatabaseFormatException("ObjectSet closed");
		}
		if (entries.size() == 0) {
			return;
		}
		ObjectHandler classMeta = (ObjectHandler)
			TypeRegistry.forObject(((ObjectSetEntry)entries.elementAt(0)).value);
		FieldInfo column = classMeta.getField(field);
		ValueComparator comparator = comparatorFor(column.handler.type);
		int s = entries.size();
		ObjectSet.ObjectSetEntry[] array = new ObjectSet.ObjectSetEntry[s];
		entries.copyInto(array);
		// The clone is both the scratch array and the result. mergeSort writes the sorted order
		// into temp, so the copy back reads temp, not array.
		ObjectSetEntry[] temp = (ObjectSetEntry[]) array.clone();
		mergeSort(comparator, column, array, temp, 0, temp.length, 0);
		if ((sequence != null) && (sequence.length() != 0) && !("+".equals(sequence))) {
			// Must be negative order - reverse to get it
			for (int i = 0, j = s-1; i < s; i++, j--) {
				entries.setElementAt(temp[i], j);
			}
		}
		else {
			for (int i = 0; i < s; i++) {
				entries.setElementAt(temp[i], i);
			}
		}
	}

	private static ValueComparator comparatorFor(Class klass) {
		if (klass == ObjectHandler.BYTE_CLASS) {
			return new ByteComparator();
		}
		if (klass == ObjectHandler.SHORT_CLASS) {
			return new ShortComparator();
		}
		if (klass == ObjectHandler.INTEGER_CLASS) {
			// Integer and Long fields share LongComparator2.
			return new LongComparator2();
		}
		if (klass == ObjectHandler.LONG_CLASS) {
			return new LongComparator2();
		}
		if (klass == ObjectHandler.FLOAT_CLASS) {
			return new FloatComparator();
		}
		if (klass == ObjectHandler.DOUBLE_CLASS) {
			return new DoubleComparator();
		}
		if (klass == ObjectHandler.BIG_DECIMAL_CLASS) {
			return new BigDecimalPredicate();
		}
		if (klass == ObjectHandler.DATE_CLASS) {
			return new DateComparator();
		}
		if (klass == ObjectHandler.BYTE_CLASS) {
			return new ByteComparator();
		}
		if (klass == ObjectHandler.CHARACTER_CLASS) {
			return new CharacterComparator();
		}
		if (klass == ObjectHandler.STRING_CLASS) {
			return new StringComparator();
		}
		throw new DatabaseFormatException("Cannot get comparator for type "+ klass);
	}

	/**
	 * Sorts dest[low, high) using src as scratch space.
	 * off is the offset between the ranges in dest and src.
	 */
	private static void mergeSort(ValueComparator comparator,
								  FieldInfo column, ObjectSetEntry[] src, ObjectSetEntry[] dest,
								  int low, int high, int off)
	{
		int length = high - low;
		// Insertion sort on small ranges
		if (length < MERGESORT_THRESHOLD) {
			for (int i = low; i < high; i++) {
				for (int j = i; j > low; j--) {
					if (comparator.compare(column.getValue(dest[j-1].value),
										   column.getValue(dest[j].value)) > 0) {
						swap(dest, j, j-1);
					}
					else {
						break;
					}
				}
			}
			return;
		}
		// Recursively sort halves of dest into src
		int destLow = low;
		int destHigh = high;
		low += off;
		high += off;
		int mid = (low + high) >> 1;
		mergeSort(comparator, column, dest, src, low, mid, -off);
		mergeSort(comparator, column, dest, src, mid, high, -off);
		// If the halves are already in order, just copy from src to dest.
		if (comparator.compare(column.getValue(src[mid-1].value),
							   column.getValue(src[mid].value)) <= 0)
		{
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}
		// Merge sorted halves (now in src) into dest
		for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
			if (q >= high || p < mid && comparator.compare(column.getValue(
			src[p].value), column.getValue(src[q].value)) <= 0) {
				dest[i] = src[p++];
			}
			else {
				dest[i] = src[q++];
			}
		}
	}

	/**
	 * Swaps x[a] with x[b].
	 */
	private static void swap(Object[] x, int a, int b) {
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}

	// Releases the stored entries
	public final void close() {
		entries = null;
	}

	@Override
	public final String toString() {
		return entries.toString();
	}

	/* This class is used to store objects values into the vector
	 * in the ObjectSet.
	 */
	static final class ObjectSetEntry {

		// Define object key and value
			long key;
			Object value;

			ObjectSetEntry(long k, Object v) {
				key = k;
				value = v;
			}

			@Override
			public final String toString() {
				return "(Key: "+ Long.toHexString(key) +", value: "+ value +")";
			}
	}

	/**
	 * Enumerates the objects within this ObjectSet.
	 */
	static final class ObjectSetEnumerator implements Enumeration {

		private Enumeration delegate;

		ObjectSetEnumerator(Enumeration entries) {
			delegate = entries;
		}

		@Override
		public final boolean hasMoreElements() {
			return delegate.hasMoreElements();
		}

		@Override
		public final Object nextElement() {
			return (((ObjectSetEntry) delegate.nextElement()).value);
		}
	}
}
