package com.melrinia.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps named counters in memory and mirrors each change to the stream, so both must stay in step;
 * any write failure empties the map.
 */
class CounterStore {
	/**
	 * hashTable for sequences name
	 */
	private Hashtable counters;
	/**
	 * CounterStream for read and write counters from(to) disk
	 */
	private CounterStream stream;

	/**
	 * Constructor for CounterStore
	 * 
	 * @param stream
	 *            CounterStream
	 */
	CounterStore(CounterStream stream) throws DocSyncException {
		try {
			this.counters = new Hashtable();
			this.stream = stream;
            /**
             * read count of counters
             */
			int count = this.stream.getLength();
			// An empty store has no records, so nothing is read and the map stays empty.
			if (count == 0)
				return;
			int index = 0;
			ParseNode node = null;
			// Reads at least one record, then continues while the position returned by readIndex
			// is below the count.
			do {
				node = new ParseNode(this);
				node.index = index;
                /**
                 * read current value of counter
                 */
				node.depth = this.stream.readInt();
                /**
                 * read begin of counter
                 */
				node.start = this.stream.readInt();
                /**
                 * read increment of counter
                 */
				node.end = this.stream.readInt();
                /**
                 * read name of counter
                 */
				node.text = this.stream.readString();
				// A later record with the same name replaces the earlier one in the map.
				counters.put(node.text, node);
				// position of the next counter
				index = this.stream.getPosition();
			} while (index < count);
		} catch (IOException e) {
			throw new DocSyncException("Can't open counters.", e);
		}
	}

	/**
	 * clear counters
	 */
	void clear() {
		this.counters.clear();
		this.stream.flush();
	}

	/**
	 * Copy own counters to another object
	 * 
	 * @param store
	 *            CounterStore
	 */
	void copyTo(CounterStore store) throws DocSyncException {
		Enumeration el = this.counters.elements();
		while (el.hasMoreElements())
			store.writeEntry((ParseNode) el.nextElement());
	}

	/**
	 * write counter to stream
	 * 
	 * @param node
	 *            ParseNode
	 */
	private void writeEntry(ParseNode node) throws DocSyncException {
		try {
            /**
             * seek counter
             */
			this.stream.setPosition(this.stream.getLength());
			// Stores a copy bound to this store, so the source store's nodes are never shared.
			ParseNode copy = new ParseNode(this, node);
			copy.index = this.stream.getPosition();
            /**
             * write current value of counter
             */
			this.stream.writeInt(copy.depth);
            /**
             * write begin of counter
             */
			this.stream.writeInt(copy.start);
            /**
             * write increment of counter
             */
			this.stream.writeInt(copy.end);
            /**
             * write name of counter
             */
			this.stream.writeString(copy.text);
			this.counters.put(copy.text, copy);
		} catch (IOException e) {
			// After a failed write the disk state is unknown, so the map is emptied rather than
			// left out of step.
			this.counters.clear();
			throw new DocSyncException("Can't add new counter in base", e);
		}
	}

	/**
	 * Add counter into store
	 * 
	 * @param name
	 *            String name of counter
	 * @param start
	 *            int constant first value for counter
	 * @param step
	 *            int constant increment or decrement for counter
	 */
	void addCounter(String name, int start, int step) throws DocSyncException {
		// A zero step would return the same value forever, so it is refused before anything is
		// written.
		if (step == 0)
			throw new DocSyncException("Increment value can't be 0.");
		try {
            /**
             * seek counter
             */
			this.stream.setPosition(this.stream.getLength());
			ParseNode node = new ParseNode(this);
			node.index = this.stream.getPosition();
            /**
             * write current value of counter
             */
			this.stream.writeInt(node.depth = start);
            /**
             * write begin of counter
             */
			this.stream.writeInt(node.start = start);
            /**
             * write increment of counter
             */
			this.stream.writeInt(node.end = step);
            /**
             * write name of counter
             */
			this.stream.writeString(node.text = name);
			this.counters.put(name, node);
		} catch (IOException e) {
			this.counters.clear();
			throw new DocSyncException("Can't add new counter in base", e);
		}
	}

	/**
	 * Increment counter on disk
	 * 
	 * @param name
	 *            String name of counter
	 * @return int value of counter
	 */
	int increment(String name) throws DocSyncException {
		ParseNode node = (ParseNode) this.counters.get(name);
		if (node == null)
			throw new DocSyncException("No such counter name: " + name);
		try {
			// Returns the value before the increment; with start 5 the first call returns 5 and
			// stores 5 plus its step.
			int result = node.depth;
			node.depth += node.end;
            /**
             * seek counter
             */
			this.stream.setPosition(node.index);
            /**
             * write current value of counter
             */
			this.stream.writeInt(node.depth);
			return result;
		} catch (IOException e) {
			this.counters.clear();
			throw new DocSyncException("Can't write new counters value", e);
		}
	}

	/**
	 * Reset counter on disk to start value
	 * 
	 * @param name
	 *            String name of counter
	 */
	void reset(String name) throws DocSyncException {
		ParseNode node = (ParseNode) this.counters.get(name);
		if (node == null)
			throw new DocSyncException("No such counter name: " + name);
		try {
			node.depth = node.start;
			// Only the current value is rewritten at the record's index; start, step and name keep
			// their place.
			this.stream.setPosition(node.index);
            /**
             * write current value of counter
             */
			this.stream.writeInt(node.depth);
		} catch (IOException e) {
			this.counters.clear();
			throw new DocSyncException("Can't reset counter", e);
		}
	}

	/**
	 * Remove counter from disk
	 * 
	 * @param name
	 *            String name of counter
	 */
	void removeCounter(String name) throws DocSyncException {
		if (!this.counters.containsKey(name))
			throw new DocSyncException("No such counter name: " + name);
		// Removed from the map first, so the rewrite below leaves it out.
		this.counters.remove(name);
		try {
			// Rewrites every remaining record from the beginning and refreshes each index, since
			// positions shift once a record is gone.
			this.stream.reset();
			Enumeration el = this.counters.elements();
			while (el.hasMoreElements()) {
				ParseNode node = (ParseNode) el.nextElement();
				node.index = this.stream.getPosition();
				this.stream.writeInt(node.depth);
				this.stream.writeInt(node.start);
				this.stream.writeInt(node.end);
				this.stream.writeString(node.text);
			}
		} catch (IOException e) {
			this.counters.clear();
			throw new DocSyncException("Can't remove counter", e);
		}
	}
}
