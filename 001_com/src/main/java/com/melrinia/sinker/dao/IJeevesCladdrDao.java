package com.melrinia.sinker.dao;

import static com.melrinia.sinker.dao.DaoMethod.SELECT;

import serial.CountersException;

import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.core.CladdrVersionInfo;

import java.util.List;

/**
 * Extends the common DAO, so load and the schema operations are available to its default methods.
 */
public interface IJeevesCladdrDao extends ICommonJeevesDao {


    /**
     * Возвратить <b>{@code OrmType extends CladdrObject}</b> cладров.
     *
     * @param name     наименование объекта
     * @param codeFrom код объекта "от"
     * @param codeTo   код объекта "до"
     * @param type     тип объекта
     * @param ormClass ормкласс объекта
     */
    @DaoMethod(type = SELECT, sortBy = "code+")
    <OrmType extends CladdrObject> List<OrmType> listCladdrObject(
            @Filter("name == {0}") String name,
            @Filter("code >= {1}") Long codeFrom,
            @Filter("code <= {2}") Long codeTo,
            @Filter("type == {3}") Integer type,
            Class<OrmType> ormClass) throws CountersException;

    /**
     * Возвратить <b>{@code OrmType extends CladdrObject}</b> cладров.
     *
     * @param name     подстрока наименования объекта без учета регистра
     * @param codeFrom код объекта "от"
     * @param codeTo   код объекта "до"
     * @param type     тип объекта
     * @param ormClass ормкласс объекта
     */
    @DaoMethod(type = SELECT)
    <OrmType extends CladdrObject> List<OrmType> listCladdrObjectHasIgnoreCase(
            @Filter("name hasIgnoreCase {0}") String name,
            @Filter("code >= {1}") Long codeFrom,
            @Filter("code <= {2}") Long codeTo,
            @Filter("type == {3}") Integer type,
            Class<OrmType> ormClass) throws CountersException;

    default String getCladdrVersion() throws Exception {
        // Reads the single CladdrVersionInfo object, and throws when it is absent rather than
        // returning null.
        CladdrVersionInfo version = load(CladdrVersionInfo.class);
        if (version == null) {
            throw new Exception("CladdrVersionInfo not found");
        } else {
            return String.valueOf(version.version);
        }
    }
}
