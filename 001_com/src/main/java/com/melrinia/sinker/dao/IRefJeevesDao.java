package com.melrinia.sinker.dao;

import static com.melrinia.sinker.dao.DaoMethod.DELETE;
import static com.melrinia.sinker.dao.DaoMethod.SELECT;

import serial.CountersException;

import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.core.ContentRef;

import java.util.List;

/**
 * Unlike the document and cladder DAOs, this interface does not extend ICommonJeevesDao.
 */
public interface IRefJeevesDao {

    /**
     * Возвратить <b>{@code OrmType extends AbstractRef}</b> справочника.
     *
     * @param query    строка поиска
     * @param ormClass ORM-класс объектов AbstractRef
     * @return список AbstractRef
     * @throws CountersException ошибки поиска
     */
    @DaoMethod(type = SELECT)
    <OrmType extends AbstractRef> List<OrmType> listRef(
            @ClientQuery(translate = true) String query,
            Class<OrmType> ormClass) throws CountersException;

    /**
     * Возвратить <b>{@code OrmType extends AbstractRef}</b> справочника.
     *
     * @param query    строка поиска
     * @param bankId   значение поля externalId
     * @param ormClass ORM-класс объектов AbstractRef
     * @return список AbstractRef
     * @throws CountersException ошибки поиска
     */
    @DaoMethod(type = SELECT)
    <OrmType extends AbstractRef> List<OrmType> listRef(
            @ClientQuery(translate = true) String query,
            @Filter("externalId") Long bankId,
            Class<OrmType> ormClass) throws CountersException;

    /**
     * Загрузить <b>{@code OrmType extends AbstractRef}</b> справочника
     *
     * @param query    поисковый запрос
     * @param ormClass Ref-класс
     * @return Ref или null
     * @throws CountersException ошибки поиска
     */
    @DaoMethod(type = SELECT)
    <OrmType extends AbstractRef> OrmType loadAbstractRef(@ClientQuery String query,
                                                          Class<OrmType> ormClass) throws CountersException;

    /**
     * Загрузить <b>{@code OrmType extends ContentRef}</b> справочника
     *
     * @param externalId id записи
     * @param ormClass     ORM-класс ref-справочника
     * @return Ref or null
     * @throws CountersException ошибки поиска
     */
    @DaoMethod(type = SELECT)
    <OrmType extends ContentRef> OrmType loadContentRef(@Filter("externalId") long externalId,
                                                        Class<OrmType> ormClass) throws CountersException;

    /**
     * Удалить все записи ref-справочника с определенным значением поля externalId
     *
     * @param externalId  значение поля для идентификации записей
     */
    @DaoMethod(type = DELETE)
    void deleteContentRef(@Filter("externalId") long externalId,
                          Class<? extends ContentRef> ormClass) throws CountersException;

}
