package com.melrinia.sinker.dao;

import static com.melrinia.sinker.dao.DaoMethod.CREATE;
import static com.melrinia.sinker.dao.DaoMethod.DELETE;
import static com.melrinia.sinker.dao.DaoMethod.INSERT;
import static com.melrinia.sinker.dao.DaoMethod.SELECT;
import static com.melrinia.sinker.dao.DaoMethod.UPDATE;

import serial.CounterStore;
import serial.CountersException;

import com.melrinia.sinker.core.JeevesOrm;

import java.util.List;

/**
 * Общие операции с ORM-объектами и таблицами Jeeves
 */
public interface ICommonJeevesDao {

    /**
     * Возвратить список ORM объектов.
     *
     * @param ormClass ORM-класс
     * @return список ORM объектов
     */
    @DaoMethod(type = SELECT)
    <OrmType extends JeevesOrm> List<OrmType> list(Class<OrmType> ormClass)
            throws CountersException;

    /**
     * Возвратить ORM объект по идентификатору.
     *
     * @param id идентификатор
     * @return ORM объект
     */
    @DaoMethod(type = SELECT)
    <OrmType extends JeevesOrm> OrmType load(long id) throws CountersException;

    /**
     * Возвратить ORM объект указанного класса.
     *
     * @param ormClass ORM-класс
     * @return ORM объект
     */
    @DaoMethod(type = SELECT)
    <OrmType extends JeevesOrm> OrmType load(Class<OrmType> ormClass)
            throws CountersException;

    /**
     * Возвращает количество ORM-объектов для указанного {@code ormClass} в
     * рамках базы данных.
     *
     * @param ormClass ormClass
     * @return количество
     */
    @DaoMethod(type = SELECT)
    int count(Class<? extends JeevesOrm> ormClass)
            throws CountersException;

    /**
     * Обнулить счетчик для указанного {@code ormClass}
     *
     * @param ormClass ormClass
     * @return признак выполнения
     */
    @DaoMethod(type = DELETE)
    boolean resetCounter(Class<? extends JeevesOrm> ormClass)
            throws CountersException;

    /**
     * Удалить ORM по идентификатору.
     *
     * @param id идентификатор ормв
     * @return количество удаленных ОРМ
     */
    @DaoMethod(type = DELETE)
    int deleteOrm(long id) throws CountersException;

    /**
     * Удалить ORM объекты по запросу
     *
     * @param query    запрос для поиска orm-объектов
     * @param ormClass класс orm-объектов, подлежащих удалению
     * @return удаленное количество
     */
    @DaoMethod(type = DELETE)
    int deleteOrms(@ClientQuery String query, Class<?> ormClass)
            throws CountersException;

    /**
     * Удалить все ORM объекты указанного класса.
     *
     * @param ormClass класс orm-объектов, подлежащих удалению
     * @return удаленное количество
     */
    @DaoMethod(type = DELETE)
    int deleteOrms(Class<?> ormClass) throws CountersException;

    /**
     * Обновить ORM.
     *
     * @param orm ORM объект
     * @return признак обновления
     */
    @DaoMethod(type = UPDATE)
    boolean updateOrm(JeevesOrm orm) throws CountersException;

    /**
     * Вставить новый ORM объект.
     *
     * @param orm ORM объект
     * @return return id для нового ORM объекта
     */
    @DaoMethod(type = INSERT)
    long insertOrm(JeevesOrm orm) throws CountersException;

    /**
     * Проверить существование схемы для указанного {@code ormClass}
     *
     * @param ormClass имя класса ORM-объекта
     * @return true, если схема существует
     */
    @DaoMethod(type = SELECT)
    boolean existsSchema(String ormClass) throws CountersException;

    /**
     * Проверить существование схемы для указанного {@code ormClass}
     *
     * @param ormClass ormClass
     * @return true, если схема существует
     */
    @DaoMethod(type = SELECT)
    boolean existsSchema(Class<?> ormClass) throws CountersException;

    /**
     * Удалить схему для указанного {@code ormClass}
     *
     * @param ormClass имя класса ORM-объекта
     * @return признак удаления
     */
    @DaoMethod(type = DELETE)
    boolean deleteSchema(String ormClass) throws CountersException;

    /**
     * Удалить схему для указанного {@code ormClass}
     *
     * @param ormClass ormClass
     * @return признак удаления
     */
    @DaoMethod(type = DELETE)
    boolean deleteSchema(Class<?> ormClass) throws CountersException;

    /**
     * Convenience overload that creates a non-primary key despite its name: it passes false for
     * primaryKey.
     */
    default boolean createPrimaryKey(String column, Class<?> ormClass) throws CountersException {
        return createPrimaryKey(column, false, ormClass);
    }

    /**
     * Создать ключ для таблицы.
     *
     * @param column     колонка
     * @param primaryKey признак первичности ключа
     * @param ormClass   класс ORM
     * @return признак создания ключа
     */
    @DaoMethod(type = CREATE)
    boolean createPrimaryKey(String column, boolean primaryKey, Class<?> ormClass)
            throws CountersException;

    /**
     * Создать схему для указанного {@code ormClass}
     *
     * @param ormClass имя класса ORM-объекта
     * @return признак создания
     */
    @DaoMethod(type = CREATE)
    boolean createSchema(String ormClass) throws CountersException;

    /**
     * Создать схему для указанного {@code ormClass}
     *
     * @param ormClass ormClass
     * @return признак создания
     */
    @DaoMethod(type = CREATE)
    boolean createSchema(Class<?> ormClass) throws CountersException;

    /**
     * Вернуть <b>schemaId</b> таблицы для указанного {@code ormClass}.
     *
     * @param ormClass ormClass
     * @return <b>schemaId</b> таблицы
     */
    int getSchemaId(Class<?> ormClass);

    /**
     * Вернуть <b>schemaId</b> таблицы по идентификатору ORM.
     *
     * @param id id ORM-объекта
     * @return <b>schemaId</b> таблицы
     */
    int getSchemaId(long id);

    /**
     * Вернуть базу, с которой работает dao
     *
     * @return база данных
     */
    CounterStore getDatabase();

}
