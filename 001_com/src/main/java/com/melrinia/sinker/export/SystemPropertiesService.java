/*
 * Reads client properties through the DAO and offers string, boolean, int and status views of
 * them. Every overload calls getSystemProperty(name), which wraps a CountersException in a
 * RuntimeException that keeps the cause. A null result means the property is absent and leads to
 * false, the given default or the default status.
 */
package com.melrinia.sinker.export;

import serial.CountersException;

import com.melrinia.ibank.print.document.ISystemPropertiesService;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;

class SystemPropertiesService implements ISystemPropertiesService {

    private IJeevesDao clientDao;

    public SystemPropertiesService(IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    @Override
    public Boolean getBooleanSystemProperty(String name) {
        String property = getSystemProperty(name);
        // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" read as
        // false, as does a missing property.
        return property != null ? Boolean.valueOf(property) : false;
    }

    @Override
    public boolean getBooleanSystemProperty(String name, boolean defaultValue) {
        String property = getSystemProperty(name);
        if ("true".equalsIgnoreCase(property))
            return true;

        // Only an explicit "true" or "false" overrides the default; any other value, such as "yes"
        // with default true, falls through to return true, and with default false it returns
        // false.
        if ("false".equalsIgnoreCase(property) || !defaultValue)
            return false;

        return true;
    }

    @Override
    public String getSystemProperty(String name) {
        try {
            return clientDao.getClientProperty(name);
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при загрузке свойства " + name, ex);
        }
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        String property = getSystemProperty(name);
        if (property == null)
            return defaultValue;

        return property;
    }

    @Override
    public int getIntSystemProperty(String name, int defaultValue) {
        String property = getSystemProperty(name);
        if (property == null)
            return defaultValue;
        else
            return Integer.parseInt(property);
    }

    @Override
    public InfStatus getStatusByProperty(String propName, InfStatus defaultValue) {
        String statusId = getSystemProperty(propName);
        if (statusId == null)
            return defaultValue;

        // The property holds a numeric status id, which is converted to Status and then to the
        // print-side InfStatus; a non-numeric value throws NumberFormatException.
        Status status = Status.valueOf(Integer.parseInt(statusId));
        return InfStatus.get(status);
    }
}
