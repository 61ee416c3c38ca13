/*
 * Base for handlers that resolve objects by year, reference string and id. parseObject splits a
 * reference at its last space into a path and a final name, then passes both to the subclass's
 * findObject. Subclasses also supply iterators over parents and children. Two static tables map
 * type numbers to CladdrObjectType rows and abbreviations to rows. They are filled lazily, once,
 * from the claddr database and are shared by every handler.
 */
package com.melrinia.ui;

import com.melrinia.sinker.claddr.CladdrObjectsIterator;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.core.CladdrObjectType;

import java.util.Hashtable;

public abstract class CladdrHandler {
	private int kind;

	protected CladdrHandler(int kind) {
		this.kind = kind;
	}

	protected int getKind() {
		return kind;
	}

	public CladdrObject parseObject(long year, String objref, String id) throws ChainedException {
		// Example: "a b c" has its last space at index 3, which gives path "a b" and name "c"; a
		// reference with no space yields null.
		int splitIdx = objref.lastIndexOf(" ");
		if (splitIdx == -1) {
			return null;
		}
		String path = objref.substring(0, splitIdx);
		String cn = objref.substring(splitIdx + 1);
		CladdrObject result = findObject(year, path, cn, id);
		if (result == null) {
			return null;
		}
		return result;
	}

	protected abstract CladdrObjectsIterator findParent(long year, String objref, String id)
			throws ChainedException;

	protected abstract CladdrObjectsIterator findChildren(long year, String objref, String id)
			throws ChainedException;

	protected abstract CladdrObject findObject(long year, String path, String cn, String id)
			throws ChainedException;

	private static Hashtable typesByAbbrev;

	private static Hashtable abbrevsByType;

	private static void initAbbrevs() {
		try {
			DatabaseSession session = SinkerServer.getCladdrDb();
			// Once both tables exist, loading is skipped. The session is still fetched first, so
			// each call asks SinkerServer for it.
			if ((abbrevsByType != null) && (typesByAbbrev != null)) {
				return;
			}
			ObjectQuery q = new ObjectQuery(CladdrObjectType.class, null);
			SortableObjectSet objects = session.query(q);
			int size = objects.size();
			abbrevsByType = new Hashtable(size);
			typesByAbbrev = new Hashtable(size);
			// Each row is indexed both ways: by its numeric type boxed as an Integer, and by its
			// abbrev string.
			for (int i = 0; i < size; i++) {
				CladdrObjectType type = (CladdrObjectType) objects.getObject(i);
				abbrevsByType.put(new Integer(type.type), type);
				typesByAbbrev.put(type.abbrev, type);
			}
		} catch (Exception e) {
			SinkerServer.logError("com.melrinia.sinker.claddr.Handler: Cannot init abbrevNames", e);
		}
	}

	public static String abbrevOf(int type) {
		initAbbrevs();
		// The int argument is boxed to an Integer, which matches the keys that initAbbrevs stores.
		return (abbrevsByType != null) ? ((CladdrObjectType) abbrevsByType.get(type)).abbrev : null;
	}

	public static CladdrObjectType typeOf(String abbrev) {
		initAbbrevs();
		return (typesByAbbrev != null) ? ((CladdrObjectType) typesByAbbrev.get(abbrev)) : null;
	}
}
