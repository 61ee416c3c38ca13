package com.melrinia.sinker.claddr;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.CladdrCity;
import com.melrinia.sinker.core.CladdrDistrict;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.core.CladdrRegion;
import com.melrinia.sinker.core.CladdrSettlement;
import com.melrinia.sinker.core.CladdrStreet;
import com.melrinia.sinker.dao.IJeevesCladdrDao;

import java.util.HashMap;
import java.util.List;

public class SinkerHandler extends Handler {

	public static final Class REGION_CLASS = CladdrRegion.class;
	public static final Class DISTRICT_CLASS = CladdrDistrict.class;
	public static final Class CITY_CLASS = CladdrCity.class;
	public static final Class SETTLEMENT_CLASS = CladdrSettlement.class;
	public static final Class STREET_CLASS = CladdrStreet.class;
	/**
	 * Maps a category bit value (16, 8, 4, 2, 1) to the entity class that is queried for that
	 * category.
	 */
	public static final HashMap<Integer, Class> TABLES = new HashMap<Integer, Class>(CladdrObject.TYPES.length);

	static {
		SinkerHandler.TABLES.put(16, SinkerHandler.REGION_CLASS);
		SinkerHandler.TABLES.put(8, SinkerHandler.DISTRICT_CLASS);
		SinkerHandler.TABLES.put(4, SinkerHandler.CITY_CLASS);
		SinkerHandler.TABLES.put(2, SinkerHandler.SETTLEMENT_CLASS);
		SinkerHandler.TABLES.put(1, SinkerHandler.STREET_CLASS);
	}

	/**
	 * A category missing from TABLES fails at query time with IllegalArgumentException, not at
	 * construction.
	 */
	private static Class getCladdrClass(final int categ) {
		final Class claddrClass = SinkerHandler.TABLES.get(categ);

		if (claddrClass != null) {
			return claddrClass;
		} else {
			throw new IllegalArgumentException("Unknown FIAS object type: " + categ);
		}
	}

  private IJeevesCladdrDao claddrDao = com.melrinia.pc_banking.engine.Handler.getCladdrDao();
  
  /**
	 * Конструктор
	 * 
	 * @param category категория базового объекта
	 */
	public SinkerHandler(final int category) throws SinkerException {
		super(category);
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
  public CladdrObjectsIterator getExact(long parentId, final String key) throws CountersException {
    return getExact(parentId, key, null);
  }
  
	/**
	 * Получает итератор на список базовых объектов согласно переданным параметрам
	 * в точном соответствии с ключом поиска
	 * 
	 * @param parentId идентификатор записи родителя
	 * @param key      ключ поиска
   * @param abbrev   сокращённое название типа объекта
   *
	 * @return итератор на список удовлетворяющих условию базовых объектов
	 *         (может быть пустым списком)
	 *
	 * @throws CountersException ошибка исполнения
	 */
	@Override
	public CladdrObjectsIterator getExact(final long parentId, final String key, final String abbrev)
			throws CountersException {
    List<CladdrObject> result = getCladdrObjectList(parentId, key, abbrev, true);
		return new SinkerCladdrObjectsIterator(result);
	}

  /**
   * Получает итератор на список базовых объектов согласно переданным параметрам
   * по поиску без учёта регистра
   *
   * @param parentId идентификатор записи родителя
   * @param key      ключ поиска
   * @param abbrev   сокращённое название типа объекта
   *
   * @return итератор на список удовлетворяющих условию базовых объектов
   *         (может быть пустым списком)
   *
   * @throws CountersException ошибка исполнения
   */
  @Override
  public CladdrObjectsIterator getFuzzy(final long parentId, final String key,
          final String abbrev) throws CountersException {
    return new SinkerCladdrObjectsIterator(getCladdrObjectList(parentId, key, abbrev, false));
  }
    
	@Override
	public CladdrObject getExact(final long parentId, final String key, final String abbrev,
			final String index) throws CountersException {
    // With several matches, the object whose index equals the given one is chosen; without an
    // index none is chosen and null is returned. With exactly one match it is returned without
    // comparing the index.
    List<CladdrObject> list = getCladdrObjectList(parentId, key, abbrev, true);
    final int size = list.size();
    CladdrObject result = null;
    
    if (size > 1) {
      for(CladdrObject object : list) {
        if (index == null) {
          result = null;
        } else if (object.getIndex().equals(index)) {
          result = object;
          result.setAbbrev(abbrev);
          break;
        }
      }
    } else if (size == 1) {
      result = list.get(0);
      result.setAbbrev(abbrev);
    }
    
    return result;
	}

	private List<CladdrObject> getCladdrObjectList(long parentId, String name, String abbrev, boolean strictMatch) 
          throws CountersException{
    Integer objectType = getCladdrObjectType(abbrev);
    // A blank name is sent as null, so the query is not filtered by name at all.
    if (name != null && name.trim().isEmpty()){
      name = null;
    }
    
    Long minValue = null;
    Long maxValue = null;
    // parentId 0 means no parent: the search is not limited to a child id range.
    if(parentId != 0){
      CladdrObject.ChildsRange childsRange = CladdrObject.getChildsRange(parentId, getCategory());
      minValue = childsRange.getMinValue();
      maxValue = childsRange.getMaxValue();
    }
		
    List<CladdrObject> result;
    if (strictMatch) {
      // Exact search and case-insensitive search differ only in the DAO method called; both use
      // the same range and type filters.
      result = this.claddrDao.listCladdrObject(name, minValue, maxValue, objectType, getCladdrClass(getCategory()));      
    } else {
      result = this.claddrDao.listCladdrObjectHasIgnoreCase(name, minValue, maxValue, objectType, getCladdrClass(getCategory()));
    }

    return result;
  }
  
}
