package com.melrinia.imp.core.ioc;

/**
 * Простой IoC-контейнер с возможностью получения и управления связанностью объектов
 *
 */
public interface IocContainer {
	/**
	 * Возможно ли извлечь объект из контейнера
	 * 
	 * @param id идент сервиса (тип, класс или строка)
	 * @return возможно извлечь объект
	 */
	boolean canResolve(Object id);

	/**
	 * Извлечение объекта из контейнера
	 * 
	 * @param id идент сервиса (тип, класс или строка)
	 * @return экземпляр объекта
	 */
	<Type> Type resolve(Object id);

	/**
	 * Извлечение списка объектов по списку идентов
	 * 
	 * @param ids список идентов
	 * @return список объектов, соответсвующий списку идентов
	 */
	default Object[] resolveParams(Object[] ids) {
		// A null ids array yields an empty result. Ids are resolved in order, and any unresolvable
		// id throws ImportCoreException.
		Object[] params = new Object[ids == null ? 0 : ids.length];
		for (int i = 0; i < params.length; ++i) {
			params[i] = resolve(ids[i]);
		}
		return params;
	}
}
