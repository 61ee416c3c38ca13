package com.melrinia.sinker.claddr;

import serial.CountersException;

import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.core.CladdrObjectType;
import com.melrinia.sinker.dao.IJeevesCladdrDao;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class Handler {

	private int category;

	protected Handler(final int category) {
		this.category = category;
	}

	protected int getCategory() {
		return category;
	}

	public CladdrObject findObject(final long parent_id, final String _name, String index)
			throws CountersException {
		int pos;
		CladdrObject addr = null;

		// A name without a space has no type abbreviation as its last word, so no lookup is
		// attempted; for example "Lenina ul" gives key "Lenina" and abbrev "ul".
		if ((pos = _name.lastIndexOf(" ")) == -1) {
			return null;
		}

		// последнее слово имени - сокращённое название типа объекта
		String abbrev = _name.substring(pos + 1);
		addr = getExact(parent_id, _name.substring(0, pos), abbrev, index);

		if (addr == null) {
			return null;
		}

		return addr;
	}

	private static Hashtable code2CladdrObjectType;
	private static Hashtable abbrev2CladdrObjectType;

	/**
	 * Loads both lookup tables once from the DAO and reuses them; if loading fails the error is
	 * only logged and the tables stay null, so later callers get null instead of an exception.
	 */
	private static void initAbbrevNames() {
		try {
			IJeevesCladdrDao dao = com.melrinia.pc_banking.engine.Handler.getCladdrDao();
			// The DAO is fetched before this check, so it is obtained on every call even when the
			// tables are already filled.
			if (Handler.code2CladdrObjectType == null || Handler.abbrev2CladdrObjectType == null) {
				List list = dao.list(CladdrObjectType.class);
				Handler.code2CladdrObjectType = new Hashtable(list.size());
				Handler.abbrev2CladdrObjectType = new Hashtable(list.size());
				for (Iterator i = list.iterator(); i.hasNext(); ) {
					final CladdrObjectType addrT = (CladdrObjectType) i.next();
					code2CladdrObjectType.put(new Integer(addrT.type), addrT);
					abbrev2CladdrObjectType.put(addrT.abbrev, addrT);
				}
			}
		} catch (Exception e) {
			com.melrinia.pc_banking.engine.Handler.writeLog("com.melrinia.sinker.claddr.Handler: Cannot init abbrevNames", e);
		}
	}

	/**
	 * Returns null only when the tables could not be loaded; a type code missing from the table is
	 * not checked here.
	 */
	public static String getAbbrevName(final int type) {
		initAbbrevNames();
		if (Handler.code2CladdrObjectType != null) {
			return ((CladdrObjectType) Handler.code2CladdrObjectType.get(type)).abbrev;
		} else {
			return null;
		}
	}

  /**
   * Returns null for a null or unknown abbreviation, and also when the tables could not be loaded.
   */
  public static Integer getCladdrObjectType(final String abbrevName) {
    initAbbrevNames();
    if (abbrevName != null && Handler.abbrev2CladdrObjectType != null) {
      CladdrObjectType type = (CladdrObjectType) Handler.abbrev2CladdrObjectType.get(abbrevName);
      return type == null ? null : type.type;
    } else {
      return null;
    }
  }
  
	/**
	 * Получает итератор на список базовых объектов согласно переданным параметрам
	 * в точном соответствии с ключом поиска
	 * 
	 * @param parentId идентификатор записи родителя
	 * @param key      ключ поиска
	 *
	 * @return итератор на список удовлетворяющих условию базовых объектов
	 *         (может быть пустым списком)
	 *
	 * @throws CountersException ошибка исполнения
	 */
	protected abstract CladdrObjectsIterator getExact(final long parentId, final String key,
			final String abbrev) throws CountersException;

  /**
   * Получает итератор на список базовых объектов согласно переданным параметрам
   * по "нечеткому" фильтру. То есть по маске поиска найти все объекты, которые по
   * этой маске похожи на введенное значение.
   *
   * @param parentId идентификатор записи родителя
   * @param key      ключ поиска
   *
   * @return итератор на список удовлетворяющих условию базовых объектов
   *         (может быть пустым списком)
   *
   * @throws CountersException ошибка исполнения
   */
  protected abstract CladdrObjectsIterator getFuzzy(final long parentId, final String key,
          final String abbrev) throws CountersException;

	/**
	 * Получить базовый объект согласно переданным параметрам в точном
	 * соответствии с ключом поиска
	 * 
	 * @param parentId идентификатор записи родителя
	 * @param key      ключ поиска
	 * @param abbrev   сокращённое название типа объекта
	 * @param index    индекс записи
	 *
	 * @return найденный объект или null
	 *
	 * @throws CountersException ошибка исполнения
	 */
	protected abstract CladdrObject getExact(final long parentId, final String key, final String abbrev,
			final String index) throws CountersException;

}
