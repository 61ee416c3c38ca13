/*
 * Static access to stored name/value system properties through a DAO interface that DaoFactory
 * implements from its annotations. init must run before any other method, since it sets the shared
 * DAO that each method calls. The typed loaders turn a missing property or a null value into the
 * caller's default.
 */
package com.melrinia.sinker.dao;

import serial.CountersException;

import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.util.log.TraceLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemProperties {
	
    /**
     * Null until init runs; shared by all callers.
     */
    private static ISystemPropertiesJeevesDao systemPropertiesDao;

	interface ISystemPropertiesJeevesDao extends ICommonJeevesDao {
	    @DaoMethod(type = 0, orm = SystemProperty.class)
	    public List<SystemProperty> listSystemProperty(@Filter("name") String ... names) throws CountersException;
        
        @DaoMethod(type = 0, orm = SystemProperty.class)
	    public SystemProperty loadSystemProperty(@Filter("name") String name) throws CountersException;
	}

	private SystemProperties() {
	}

	/**
	 * Builds the DAO on the given DAO's database and, when trace is given, writes each property
	 * that list() returns as name=value.
	 */
	public static void init(IJeevesDao dao, TraceLog trace) throws CountersException {
		systemPropertiesDao = (ISystemPropertiesJeevesDao) DaoFactory.createDao(ISystemPropertiesJeevesDao.class, dao.getDatabase());
		if (trace != null) {
			for (SystemProperty item : list()) {
				trace.write(item.name + "=" + item.value);
			}
		}
	}

    public static void delete() throws CountersException {
    	systemPropertiesDao.deleteOrms(SystemProperty.class);
    }

	public static List<SystemProperty> list(String ... names) throws CountersException {
        return systemPropertiesDao.listSystemProperty(names);
	}

    public static SystemProperty load(String name) throws CountersException {
    	return systemPropertiesDao.loadSystemProperty(name);
    }

    public static String load(String name, String defValue) throws CountersException {
        SystemProperty prop = systemPropertiesDao.loadSystemProperty(name);
        return prop != null && prop.value != null ? prop.value : defValue;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so "1" or "yes" read as
     * false.
     */
    public static boolean loadBoolean(String name, boolean defValue) throws CountersException {
        SystemProperty prop = systemPropertiesDao.loadSystemProperty(name);
        return prop != null && prop.value != null ? Boolean.valueOf(prop.value) : defValue;
    }

    /**
     * A stored value that is not an integer throws NumberFormatException instead of falling back
     * to defValue.
     */
    public static int loadInt(String name, int defValue) throws CountersException {
        SystemProperty prop = systemPropertiesDao.loadSystemProperty(name);
        return prop != null && prop.value != null ? Integer.valueOf(prop.value) : defValue;
    }

    @SuppressWarnings({"serial", "rawtypes", "unchecked"})
    public static Map<String, String> map(String ... names) throws CountersException {
        // Keyed by name, so if the list repeats a name the later value wins.
        Map<String, String> result = new HashMap();
        for (SystemProperty item : list(names)) {
        	result.put(item.name, item.value);
		}
        return result;
    }

}
