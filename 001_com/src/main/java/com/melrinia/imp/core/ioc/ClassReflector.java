package com.melrinia.imp.core.ioc;

import com.melrinia.imp.core.exception.ImportCoreException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Рефлексия по классу
 *
 */
public class ClassReflector {
	private final Class<?> clazz;

	/**
	 * Рефлексия по классу
	 * 
	 * @param clazz анализируемый класс
	 */
	public ClassReflector(Class<?> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Получение анализируемого класса
	 * 
	 * @return анализируемый класс
	 */
	public Class<?> getClazz() {
		return this.clazz;
	}

	/**
	 * Поиск подходящего конструктора
	 * 
	 * @param foundFunc определение нужного конструктора
	 * @return найденный конструктор
	 */
	public Constructor<?> findConstructor(Function<Constructor<?>, Boolean> foundFunc) {
		// Only public constructors are searched, in the order reflection returns them. Returns
		// null if none match.
		for (Constructor<?> constructor : clazz.getConstructors()) {
			if (foundFunc.apply(constructor)) {
				return constructor;
			}
		}
		return null;
	}

	/**
	 * Обработка классов (сам класс, его супер-классы и реализуемые ими интерфейсы)
	 * 
	 * @param classFunc функция обработки классов
	 */
	public void processClasses(Consumer<Class<?>> classFunc) {
		Class<?> currentClass = clazz;
		// Object itself is never passed to the consumer.
		while (currentClass != null && currentClass != Object.class) {
			classFunc.accept(currentClass);

			// Only the interfaces a class declares directly are visited, not their
			// superinterfaces. An interface declared at several levels is visited more than once.
			Class<?>[] interfaces = currentClass.getInterfaces();
			if (interfaces != null && interfaces.length > 0) {
				for (Class<?> intClass : interfaces) {
					classFunc.accept(intClass);
				}
			}

			currentClass = currentClass.getSuperclass();
		}
	}

	/**
	 * Обработка полей класса (само поле и все поля, которые наследуются)
	 * 
	 * @param fieldFunc функция обработки полей
	 */
	public void processFields(Consumer<Field> fieldFunc) {
		Class<?> currentClass = clazz;
		while (currentClass != null && currentClass != Object.class) {
			// Includes private and static fields of every level, but not those of Object.
			for (Field field : currentClass.getDeclaredFields()) {
				fieldFunc.accept(field);
			}
			currentClass = currentClass.getSuperclass();
		}
	}

	/**
	 * Обработка методов класс (сам метод и все методы, которые наследуются)
	 * 
	 * @param methodFunc функция обработки методов
	 */
	public void processMethods(Consumer<Method> methodFunc) {
		Class<?> currentClass = clazz;
		while (currentClass != null && currentClass != Object.class) {
			for (Method method : currentClass.getDeclaredMethods()) {
				methodFunc.accept(method);
			}
			currentClass = currentClass.getSuperclass();
		}
	}

	/**
	 * Обработка публичных методов класс (сам метод и все методы, которые наследуются)
	 * 
	 * @param methodFunc функция обработки методов
	 */
	public void processPublicMethods(Consumer<Method> methodFunc) {
		Class<?> currentClass = clazz;
		while (currentClass != null && currentClass != Object.class) {
			// getMethods already includes inherited public methods, so a method is reported again
			// for each level of the hierarchy.
			for (Method method : currentClass.getMethods()) {
				methodFunc.accept(method);
			}
			currentClass = currentClass.getSuperclass();
		}
	}

	/**
	 * Создание объекта
	 * 
	 * @param constructor конструктор объект
	 * @param container хранилище зависимостей
	 * @return созданный объект
	 */
	public Object newInstance(Constructor<?> constructor, IocContainer container) {
		Object[] params = container.resolveParams(getServiceIds(constructor));
		return newInstance(constructor, params);
	}

	/**
	 * Получение значения поля в конкретном экземпляре
	 * 
	 * @param field анализируемое поле
	 * @param container хранилище зависимостей
	 * @return значение
	 */
	public Object getFieldValue(Field field, IocContainer container) {
		// Instance members are read from the container's object for clazz, which resolve may
		// create and cache first.
		Object instance = Modifier.isStatic(field.getModifiers()) ?
				null :
				container.resolve(clazz);
		try {
			return field.get(instance);
		} catch (ReflectiveOperationException e) {
			// A RuntimeException thrown by the target itself propagates unwrapped. Anything else
			// is wrapped in ImportCoreException.
			processReflectiveOperationException(e);
			throw new ImportCoreException("Не возможно получить данные из поля "
					+ field.getName() + " в классе " + clazz, e);
		}
	}

	/**
	 * Вызов метода с конкретными параметрами
	 * 
	 * @param method вызываемый метод
	 * @param container хранилище зависимостей
	 * @return результат выполнения
	 */
	public Object invokeMethod(Method method, IocContainer container) {
		Object instance = Modifier.isStatic(method.getModifiers()) ?
				null :
				container.resolve(clazz);
		Object[] params = container.resolveParams(getServiceIds(method));
		return callMethod(method, instance, params);
	}

	private Object[] getServiceIds(Executable executable) {
		Class<?>[] types = executable.getParameterTypes();
		Annotation[][] annotations = executable.getParameterAnnotations();
		// One id per parameter, in declaration order, so resolveParams returns arguments that line
		// up with the signature.
		Object[] ids = new Object[types == null ? 0 : types.length];

		for (int i = 0; i < ids.length; ++i) {
			String namedId = getNamedServiceId(i, annotations);
			// A parameter with a non-empty @Inject value is looked up by that string, otherwise by
			// its declared type.
			ids[i] = namedId == null ? types[i] : namedId;
		}

		return ids;
	}

	private String getNamedServiceId(int paramNumber, Annotation[][] annotations) {
		if (annotations != null) {
			// getParameterAnnotations is indexed by parameter position, matching
			// getParameterTypes.
			Annotation[] paramAnnotations = annotations[paramNumber];
			if (paramAnnotations != null) {
				for (int i = 0; i < paramAnnotations.length; ++i) {
					Annotation annotation = paramAnnotations[i];
					// The first @Inject on the parameter decides. An empty value falls back to the
					// type.
					if (annotation instanceof Inject) {
						Inject namedAnnotation = (Inject) annotation;
						if (namedAnnotation.value().isEmpty()) {
							return null;
						} else {
							return namedAnnotation.value();
						}
					}
				}
				return null;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	private Object newInstance(Constructor<?> constructor, Object[] params) {
		try {
			return constructor.newInstance(params);
		} catch (ReflectiveOperationException e) {
			processReflectiveOperationException(e);
			throw new ImportCoreException("Не возможно создать объект для класса " + clazz, e);
		}
	}

	private Object callMethod(Method method, Object instance, Object[] params) {
		try {
			return method.invoke(instance, params);
		} catch (ReflectiveOperationException e) {
			processReflectiveOperationException(e);
			throw new ImportCoreException("Не возможно получить данные из метода "
					+ method.getName() + " в классе " + clazz, e);
		}
	}

	private void processReflectiveOperationException(ReflectiveOperationException e) {
		Throwable t;
		if ((t = e.getCause()) instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
	}
}
