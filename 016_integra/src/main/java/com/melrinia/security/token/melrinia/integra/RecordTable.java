/*
 * Caches the catalog, a record file on the device whose numbered records each describe one file as
 * a DirectoryEntry. load reads records from number 1 upward until the device reports code 25218.
 * It keys entries with a real fid by record number and remembers erased records as free slots. The
 * public methods load on first use. remove, rename and store each reselect the catalog through
 * readHeader before addressing records by number, and keep entries and freeSlots in step with what
 * they write. matchesHeader checks the catalog's control parameters while the application is
 * validated.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.token.DeviceException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

final class RecordTable {
	private static final byte[] prefix = {0, 3};
	private final SecureCardSession device;
	/**
	 * Select path built once: the application's session key followed by {0, 3}, so it uses
	 * whatever session key was held when the table was created.
	 */
	private final byte[] header;
	/**
	 * Record number to entry, in insertion order, which after load is ascending record order.
	 */
	private final Map entries = new LinkedHashMap();
	private static byte[] checkFid = {66, -31, 0, 64, 0, 54};
	/**
	 * Numbers of erased records; store reuses the earliest one before appending.
	 */
	private final Vector freeSlots = new Vector();
	private static byte[] emptyMarker = {-1, -1};
	private boolean loaded = false;

	RecordTable(TokenApplication application) {
		this.device = application.getDevice();
		this.header = DirectoryEntry.concat(new byte[][] {application.getSessionKey(), prefix});
		loaded = false;
	}
	
	/**
	 * Clears both collections first, so a reload never mixes old and new state.
	 */
	public final void load() {
		byte [] record;
		int i = 1;
		entries.clear();
		freeSlots.clear();
		readHeader();
		DirectoryEntry entry;
		
		// Any device error other than code 25218 aborts with error 15 and leaves loaded false, so
		// the next call reloads.
		while (true) {
			try {
				record = device.readRecord(i);
			} catch (IntegraException2 e) {
				if (e.getDeviceCode() == 25218)
					break;
				throw new IntegraException2(15);
			}
			entry = new DirectoryEntry(record);
			// Erased records parse to fid {-1, -1} and become free slots instead of entries.
			if (!Arrays.equals(entry.getFid(), emptyMarker))
				entries.put(new Integer(i), entry);
			else
				freeSlots.add(new Integer(i));
			i++;
		}
		loaded = true;
	}
	
	/**
	 * Loads only once; later device changes made by other code are not seen unless load is called
	 * again.
	 */
	private boolean ensureLoaded() {
		if (!loaded)
			load();
		return loaded;
	}
	
	public final int count() {
		ensureLoaded();
		return entries.size();
	}
	
	public final Iterator iterator() {
		ensureLoaded();
		return entries.values().iterator();
	}
	
	/**
	 * Removes the catalog record of the file with the given id.
	 *
	 *@param id fid
	 */
	public final void remove(byte [] id) {
		// The map is changed only just before return, so the iterator is never advanced after a
		// removal. An unknown fid raises error 24.
		ensureLoaded();
		int i;
		readHeader();
		DirectoryEntry entry;
		Map.Entry e;
		Iterator iter = entries.entrySet().iterator();
		while (iter.hasNext()) {
			e = Map.Entry.class.cast(iter.next());
			entry = DirectoryEntry.class.cast(e.getValue());
			if (Arrays.equals(entry.getFid(), id)) {
				i = (Integer) e.getKey();
				try {
					device.eraseRecord(i);
					entries.remove(new Integer(i));
					freeSlots.add(new Integer(i));
				} catch (IntegraException2 ee) {
					throw new IntegraException2(15);
				}
				return;
			}
		}
		throw new IntegraException2(24);
	}
	
	/**
	 * Renames a catalog record.
	 *
	 *@param oldname current name
	 *@param newname new name, must not be used by another record
	 */
	public final void rename(String oldname, String newname) {
		// The first pass rejects a new name already used by any entry with DeviceException 102.
		// The second renames the first entry named oldname and rewrites its record; an unknown
		// oldname changes nothing.
		int i;
		Iterator iter = iterator();
		DirectoryEntry entry = null;
		while (iter.hasNext()) {
			entry = DirectoryEntry.class.cast(iter.next());
			if (entry.getName().equals(newname))
				break;
			entry = null;
		}
		if (entry != null)
			throw new DeviceException(102);
		ensureLoaded();
		readHeader();
		Map.Entry e;
		iter = entries.entrySet().iterator();
		while (iter.hasNext()) {
			e = Map.Entry.class.cast(iter.next());
			entry = DirectoryEntry.class.cast(e.getValue());
			if (entry.getName().equals(oldname)) {
				i = (Integer) e.getKey();
				try {
					entry.setName(newname);
					device.updateRecord(i, entry.getData());
				} catch (IntegraException2 ee) {
					throw new IntegraException2(15);
				}
				return;
			}
		}
	}

	/**
	 * Adds the entry into catalog or updates its existing record.
	 *
	 *@param entry file descriptor
	 */
	public final void store(DirectoryEntry entry) {
		ensureLoaded();
		int i;
		readHeader();
		// An entry with the same fid is rewritten in place at its record number; otherwise a free
		// slot is reused, and only with none left is a record appended.
		Iterator keys = entries.keySet().iterator();
		while (keys.hasNext()) {
			i = Integer.class.cast(keys.next()).intValue();
			if (Arrays.equals(DirectoryEntry.class.cast(entries.get(new Integer(i))).getFid(), entry.getFid())) {
				device.updateRecord(i, entry.getData());
				entries.put(new Integer(i), entry);
				return;
			}
		}
		if (!freeSlots.isEmpty()) {
			i = ((Integer) freeSlots.firstElement()).intValue();
			try {
				device.updateRecord(i, entry.getData());
			} catch (IntegraException2 e) {
				throw new IntegraException2(15);
			}
			freeSlots.remove(0);
		} else {
			// With no free slots, entries hold exactly numbers 1..size, so the appended record is
			// number size+1.
			i = entries.size() + 1;
			try {
				device.appendRecord(entry.getData());
			} catch (IntegraException2 e) {
				throw new IntegraException2(15);
			}
		}
		entries.put(new Integer(i), entry);
	}

	/**
	 * Выбирает файл каталога и возвращает содержимое его тега 0x62.
	 * @return байты тега 0x62 ответа тонкого устройства на выбор каталога
	 */
	private byte [] readHeader() {
		// remove, rename and store ignore the result and call this only for the selection; any
		// device error becomes error 15, which matchesHeader turns into false.
		try {
			byte [] r = device.selectParentFile(header);
			return DirectoryEntry.findTlv(r, (byte) 0x62);
		} catch (IntegraException2 e) {
			throw new IntegraException2(15);
		}
	}

	/**
	 * Needs three tags inside the 0x62 block: 0x82 equal to checkFid, 0x8A equal to typeMarker and
	 * 0x86 equal to the given bytes. checkApplication passes pinMask.
	 */
	public final boolean matchesHeader(byte [] fid) {
		byte [] f;
		try {
			f = readHeader();
		} catch (IntegraException2 e) {
			return false;
		}
		if (!Arrays.equals(f != null ? DirectoryEntry.findTlv(f, (byte) 0x82) : null, RecordTable.checkFid))
			return false;
		if (!Arrays.equals(f != null ? DirectoryEntry.findTlv(f, (byte) 0x8A) : null, TokenApplication.typeMarker))
			return false;
		if (!Arrays.equals(f != null ? DirectoryEntry.findTlv(f, (byte) 0x86) : null, fid))
			return false;
		return true;
	}

	
	public final void writeHeader(byte [] fid) {
		device.putMacKey(64, 54, RecordTable.prefix, fid);
	}
}
