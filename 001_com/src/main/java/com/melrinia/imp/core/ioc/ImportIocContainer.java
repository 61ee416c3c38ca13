/*
 * Resolves services by id, a Class or a String, from config objects, cached instances, factory
 * methods keyed by return type, and an optional parent. init registers config objects and, for
 * classes marked Producer, their Product methods. The constructor registers the container itself.
 * resolve checks configs and instances first, then a factory method, then a Bean class built
 * through a public constructor with its parameters resolved recursively, and finally the parent.
 * It caches whatever it gets, so later calls return the same object.
 */
package com.melrinia.imp.core.ioc;

import com.melrinia.imp.core.exception.ImportCoreException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Простая реализация IoC-контейнера для генерации сервисов
 *
 */
public class ImportIocContainer implements IocContainer {
	private final IocContainer parent;
	/**
	 * Looked up before instances, so a config entry hides an instance stored under the same key.
	 */
	private final Map<Object, Object> configures = new HashMap<>();
	private final Map<Object, Object> instances = new HashMap<>();
	/**
	 * Keyed by the Product method's return type, so when several methods share a return type, only
	 * the last one seen is kept.
	 */
	private final Map<Object, Method> creators = new HashMap<>();

	/**
	 * Создание простого безиерархического контейнера зависимостей
	 */
	public ImportIocContainer() {
		this(null);
	}

	/**
	 * Создание простого контейнера с доступом к родительскому
	 * 
	 * @param parent родительский контейнер
	 */
	public ImportIocContainer(IocContainer parent) {
		this.parent = parent;
		// Registers this container under its runtime class, so beans can take it as a constructor
		// parameter.
		this.init(this);
	}

	/**
	 * Инициализация контейнера конфигурационным объектом (только по его собственному классу)
	 * 
	 * @param config конфигурационный объект
	 * @return контейнер
	 */
	public ImportIocContainer init(Object config) {
		return init(config, false);
	}

	/**
	 * Инициализация контейнера конфигурационным объектом
	 * 
	 * @param config конфигурационный объект
	 * @param initALlInterfaces производить инициализация всех реализуемых интерфейсов и супер-классов
	 * @return контейнер
	 */
	public ImportIocContainer init(Object config, boolean initALlInterfaces) {
		if (config == null) {
			throw new ImportCoreException("Can't add null object to config");
		}

		Class<?> configClass = config.getClass();
		if (initALlInterfaces) {
			// Maps each class in the hierarchy below Object, and each interface those classes
			// implement directly, to the same config, overwriting earlier entries.
			new ClassReflector(configClass).processClasses(clazz -> configures.put(clazz, config));
		} else {
			configures.put(configClass, config);
		}
		// Product methods are later invoked on the object resolved for their declaring class,
		// which this init call registers with the config object.
		if (configClass.isAnnotationPresent(Producer.class)) {
			new ClassReflector(configClass).processPublicMethods(method -> {
				Class<?> outClass = method.getReturnType();
				if (method.isAnnotationPresent(Product.class)) {
					configures.put(method.getDeclaringClass(), config);
					creators.put(outClass, method);
				}
			});
		}

		return this;
	}

	/**
	 * Инициализация контейнера готовым сервисом
	 * 
	 * @param id идентификатор сервиса
	 * @param service сервис
	 * @return контейнер
	 */
	public ImportIocContainer init(String id, Object service) {
		// A later init with the same id replaces the earlier service.
		instances.put(id, service);
		return this;
	}

	@Override
	public boolean canResolve(Object id) {
		Object instance;
		if ((instance = getIfExist(id)) != null) {
			return true;
		}

		Method creator;
		if ((creator = creators.get(id)) != null) {
			return true;
		}

		Class<?> clazz;
		if (id instanceof Class) {
			// Only a Bean annotation on the class itself counts here; whether a usable constructor
			// exists is checked later in tryCreateBean.
			if ((clazz = (Class<?>) id).isAnnotationPresent(Bean.class)) {
				return true;
			}
		}

		if (parent != null) {
			return parent.canResolve(id);
		} else {
			return false;
		}
	}

	@Override
	public <Type> Type resolve(Object id) {
		// Checked first, so an unknown id fails here instead of reaching parent.resolve when
		// parent is null.
		if (!canResolve(id)) {
			throw new ImportCoreException("Не возможно получить объект типа " + id);
		}
		Object instance;
		if ((instance = getIfExist(id)) != null) {
			return (Type) instance;
		}

		if (id instanceof Class) {
			Class<Type> clazz = (Class<Type>) id;
			Type factoryInstance;
			// A factory method takes priority over a Bean annotation on the same class.
			if ((factoryInstance = tryFabricMethod(clazz)) != null) {
				// Caching makes each created object a single shared instance within this
				// container.
				instances.put(id, factoryInstance);
				return factoryInstance;
			}

			Type beanInstance;
			if ((beanInstance = tryCreateBean(clazz)) != null) {
				instances.put(id, beanInstance);
				return beanInstance;
			}
		}

		// Reached only when canResolve succeeded through the parent, so parent is non-null here;
		// the result is also cached locally.
		instance = parent.resolve(id);
		instances.put(id, instance);
		return (Type) instance;
	}

	private Object getIfExist(Object id) {
		Object config;
		// A null value stored under an id is treated the same as no entry.
		if ((config = configures.get(id)) != null) {
			return config;
		}
		Object instance;
		if ((instance = instances.get(id)) != null) {
			return instance;
		}

		return null;
	}

	private <Type> Type tryCreateBean(Class<Type> clazz) {
		if (!clazz.isAnnotationPresent(Bean.class)) {
			return null;
		}

		ClassReflector reflector = new ClassReflector(clazz);
		Constructor<?> constructor;
		// Accepts any public constructor; if there are several, the first one getConstructors
		// returns is used.
		if ((constructor = reflector.findConstructor(c -> true)) == null) {
			throw new ImportCoreException("Не возможно создать объект с типом " + clazz
					+ ". Отсутствует подходящий конструктор");
		} else {
			// Each constructor parameter is resolved through this container, by its Inject name
			// when one is given, otherwise by its type.
			Object instace = reflector.newInstance(constructor, this);
			if (clazz.isAssignableFrom(instace.getClass())) {
				return clazz.cast(instace);
			} else {
				throw new ImportCoreException("Объект " + instace
						+ " не совместим по типу с " + clazz);
			}
		}
	}

	private <Type> Type tryFabricMethod(Class<Type> clazz) {
		Method fabricMethod;
		if ((fabricMethod = creators.get(clazz)) != null) {
			ClassReflector reflector = new ClassReflector(fabricMethod.getDeclaringClass());
			// Runs the Product method on the config object registered for its declaring class, or
			// with no receiver if the method is static, resolving its parameters the same way as a
			// bean constructor's.
			Object instace = reflector.invokeMethod(fabricMethod, this);
			if (clazz.isAssignableFrom(instace.getClass())) {
				return clazz.cast(instace);
			} else {
				throw new ImportCoreException("Объект " + instace
						+ " не совместим по типу с " + clazz);
			}
		} else {
			return null;
		}
	}
}
