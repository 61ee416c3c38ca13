/*
 * Binds one service method to a URL template and turns an incoming request into a call of that
 * method. getPriority scores how well a request URL fits the template, so matches and the nested
 * comparator can rank several candidate templates for the same URL. invoke first builds the
 * argument array from path segments, query parameters, context objects and the request body,
 * validating each resolved value against its parameter annotations. It then calls the method
 * reflectively and maps failures to runtime exceptions. Bean parameters are instantiated and
 * filled property by property from the same sources.
 */
package com.melrinia.sinker.services.rest;

import serial.CounterStore;
import serial.CountersException;
import com.google.gson.reflect.TypeToken;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.rest.validation.ValidationUtils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All fields are final and per-request data lives only in local variables, so one instance serves
 * every request for its template.
 */
class ServiceMethodEngine {

	private final String fullUrlMeta;
	/**
	 * The template is split once here, so each request only needs its own URL split.
	 */
	private final String[] fullUrlMetaParts;
	private final Method method;
	private final IService service;

	ServiceMethodEngine(String fullUrlMeta, Method method, IService service) {
		this.fullUrlMeta = fullUrlMeta;
		this.fullUrlMetaParts = ServiceEngine.getUrlParts(fullUrlMeta);
		this.method = method;
		this.service = service;
	}

	/**
	 * A template made only of placeholders scores 0 and therefore never matches, because only
	 * exact literal matches set bits.
	 */
	public boolean matches(final String fullUrlValue) {
		final long symmetric = getPriority(fullUrlValue);
		return symmetric > 0;
	}

	/**
	 * Example: template parts a, {id}, b against value parts a, 5, b give bit 4 for the first part
	 * and bit 1 for the last, so 5. Template a, b, {x} against a, b, c gives 4 + 2 = 6 and ranks
	 * higher. A null URL or a different part count gives 0.
	 */
	long getPriority(final String fullUrlValue) {
		if (fullUrlValue == null)
			return 0;
		final String[] fullUrlValueParts = ServiceEngine.getUrlParts(fullUrlValue);
		if (fullUrlValueParts.length != fullUrlMetaParts.length)
			return 0;
		long symmetric = 0;
		for (int i = 0; i < fullUrlMetaParts.length; i++) {
			final String partMeta = fullUrlMetaParts[i];
			final String partValue = fullUrlValueParts[i];
			// An empty segment aborts the lookup with an exception instead of scoring 0.
			if (partValue.isEmpty())
				throw new IllegalArgumentException("Отсутствует параметр в запросе: " + fullUrlValue);
			// A literal mismatch rejects the template outright; a placeholder part matches
			// anything but adds no bit.
			if (!partMeta.startsWith("{") && !partMeta.equals(partValue))
				return 0;
			else if (partMeta.equals(partValue))
				symmetric |= 1 << (fullUrlMetaParts.length - i - 1);
		}
		// symmetric - битовая маска, где каждая единица означает точное совпадение
		// части адреса с шаблоном; совпадения в начале адреса дают старшие биты.
		// Чем больше число, тем выше приоритет метода
		return symmetric;
	}

	public Object invoke(final ServiceRequest serviceRequest) {
		// The logger is null when the method has no @ServiceMessage annotation.
		final ServiceLogger logger = getServiceLogger();
		// Arguments are resolved outside the try and before begin, so their errors propagate
		// unchanged and are not written through the service logger.
		final Object[] methodArgs = resolveArgs(serviceRequest, logger);
		try {
			if (logger != null)
				logger.begin();
			// end is only reached when the call returns normally.
			final Object result = method.invoke(service, methodArgs);
			if (logger != null)
				logger.end();
			return result;
		} catch (ReflectiveOperationException e) {
			// For an InvocationTargetException the cause is the service's own exception; other
			// reflective failures usually have no cause and fall through to the final throw.
			final Throwable invocationTargetEx = e.getCause();
			// В случае SinkerException пробрасываем RuntimeException дальше
			// дабы прохватить в соответствующей обработке для исходящего ответа
			if (invocationTargetEx instanceof SinkerException) {
				if (logger != null)
					logger.error(invocationTargetEx.getMessage());
				// Only the message is carried over, not the original exception.
				throw new RuntimeException(invocationTargetEx.getMessage());
			}
			// Если сервис вернул ошибку, то отдаем ее сообщение как RuntimeException,
			// чтобы стандартно пробросить. При наличии логгера ошибка пишется в лог
			// вместе с полным стеком, а наружу отдается общее сообщение об операции
			if (invocationTargetEx instanceof CountersException) {
				String errorMessage = invocationTargetEx.getMessage();
				if (logger != null) {
					logger.error(invocationTargetEx);
					// A non-null logger is only created when this annotation exists, so
					// serviceMessage is not null here.
					final ServiceMessage serviceMessage = method.getAnnotation(ServiceMessage.class);
					errorMessage = "Ошибка при выполнении операции '" + serviceMessage.message() + "'";
				}
				throw new RuntimeException(errorMessage);
			}
			if (logger != null && invocationTargetEx != null)
				logger.error(invocationTargetEx);
			// The reflective exception itself is kept as the cause.
			throw new IllegalStateException(
					"Невозможно выполнить метод сервиса " + method.getName() + " по " + fullUrlMeta
							+ " в сервисе " + service.getClass(), e);
		}
	}

	private Object[] resolveArgs(final ServiceRequest serviceRequest, final ServiceLogger logger) {
		final Map<String, String> pathParams = getPathParams(serviceRequest.getUrl());
		final Map<String, String> queryParams = serviceRequest.getQueryParams();
		final Class<?>[] paramTypes = method.getParameterTypes();
		final Type[] genericParamTypes = method.getGenericParameterTypes();
		final Object[] methodArgs = new Object[paramTypes.length];
		// These flags enforce ordering rules across parameters: at most one parameter without
		// path, query or context annotation, and no @BeanParam after a @QueryParam.
		boolean parsedSimpleQueryParams = false;
		boolean parsedOtherAnnotations = false;
		// Each parameter is tried as path, query, then context parameter; the first annotation
		// found wins and the rest are skipped.
		for (int i = 0; i < paramTypes.length; i++) {
			// Параметры пути
			{
				final PathParam pathParamAnn = resolveMethodAnnotation(PathParam.class, i, method);
				if (pathParamAnn != null) {
					methodArgs[i] = getValidatedParam(i,
							getTypedParam(pathParams.get(pathParamAnn.value()), paramTypes[i]));
					continue;
				}
			}
			// Параметры запроса
			{
				final QueryParam queryParamAnn = resolveMethodAnnotation(QueryParam.class, i, method);
				if (queryParamAnn != null) {
					// A listParamValueType of Void marks a scalar query parameter; any other type
					// makes the value parse as a collection of that element type.
					methodArgs[i] = getValidatedParam(i, Void.class.equals(queryParamAnn.listParamValueType())
							? getTypedParam(queryParams.get(queryParamAnn.value()), paramTypes[i])
							: getTypedQueryListParam(queryParams.get(queryParamAnn.value()), paramTypes[i],
									queryParamAnn.listParamValueType()));
					parsedSimpleQueryParams = true;
					continue;
				}
			}
			// Параметры контекста
			{
				final Context contextAnno = resolveMethodAnnotation(Context.class, i, method);
				if (contextAnno != null) {
					// Names are compared ignoring case and before the type check, so the value
					// decides the DAO choice regardless of the parameter type.
					if ("client_dao".equalsIgnoreCase(contextAnno.value())) {
						final CounterStore clientDatabase = Handler.getClientDatabase();
						// The argument is null when the handler has no client database.
						methodArgs[i] = clientDatabase == null ? null : DaoFactory
								.createDao(IJeevesDao.class, clientDatabase);
					} else if ("ibank_dao".equalsIgnoreCase(contextAnno.value()))
						methodArgs[i] = Handler.getIbankDao();
					else if (paramTypes[i] == ServiceLogger.class) {
						if (logger == null)
							throw new IllegalStateException("У метода " + method.getName() + " в классе "
									+ method.getDeclaringClass().getName()
									+ " не указана аннотация ServiceMessage для логирования");
						methodArgs[i] = logger;
					} else
						throw new IllegalStateException("Необходимо реализовать поддержку параметра Context "
								+ service.getClass() + " в методе " + method.getName());
					continue;
				}
			}
			// A second parameter without path, query or context annotation is rejected.
			if (parsedOtherAnnotations)
				throw new IllegalStateException(
						"Не допускается более 2х параметров метода без аннотации. Сервис " + service.getClass()
								+ " в методе " + method.getName());
			parsedOtherAnnotations = true;
			// Параметры-бины
			final BeanParam beanParamAnn = resolveMethodAnnotation(BeanParam.class, i, method);
			if (beanParamAnn != null) {
				// A @BeanParam placed after a parameter annotated @QueryParam is rejected.
				if (parsedSimpleQueryParams)
					throw new IllegalStateException("Параметры запроса должны быть описаны в классе с аннотацией @BeanParam");
				// Построчные параметры запроса поддерживается только для класса BeanParam
				Map<String, String> formParams = null;
				// For bean parameters the body is read as a flat map of strings; without a body,
				// form-annotated properties are left untouched.
				if (serviceRequest.getBody() != null) {
					try {
						formParams = OfflineUtils.parseObject(serviceRequest.getBody(),
								new TypeToken<Map<String, String>>() {
								});
					} catch (IOException e) {
						throw new IllegalStateException("Невозможно преобразовать объект типа " + Map.class
								+ " из строки " + serviceRequest.getBody(), e);
					}
				}
				methodArgs[i] = getValidatedParam(i,
						resolveBeanParam(formParams, pathParams, queryParams, paramTypes[i]));
				continue;
			}
			// Если есть тело, то потенциально последний аргумент это модель, если
			// попытаться ее распарсить
			if (serviceRequest.getBody() != null) {
				try {
					methodArgs[i] = getValidatedParam(i,
							OfflineUtils.parseObject(serviceRequest.getBody(), genericParamTypes[i]));
				} catch (IOException e) {
					throw new IllegalStateException("Невозможно преобразовать объект типа " + genericParamTypes[i]
							+ " из строки " + serviceRequest.getBody(), e);
				}
			}
		}
		return methodArgs;
	}

	private ServiceLogger getServiceLogger() {
		final ServiceMessage serviceMessage = method.getAnnotation(ServiceMessage.class);
		if (serviceMessage == null)
			return null;
		return new ServiceLogger(serviceMessage, Handler.getLog());
	}

	/**
	 * Validation runs with that parameter's own annotations, including for null values.
	 */
	private Object getValidatedParam(int i, final Object methodParam) {
		final Annotation[] methodParamAnnotations = getMethodParamAnnotations(i, method);
		ValidationUtils.validate(methodParam, methodParamAnnotations);
		return methodParam;
	}

	/**
	 * Null passes through. Example: "42" for an int parameter becomes Integer 42, while "abc"
	 * raises IllegalStateException.
	 */
	private Object getTypedParam(final String value, final Class<?> valueType) {
		if (value == null)
			return value;
		final Class<?> wrapperType = toWrapperClass(valueType);
		try {
			if (Integer.class.isAssignableFrom(wrapperType))
				return Integer.parseInt(value);
			else if (Long.class.isAssignableFrom(wrapperType))
				return Long.parseLong(value);
			else if (Double.class.isAssignableFrom(wrapperType))
				return Double.parseDouble(value);
			else if (Float.class.isAssignableFrom(wrapperType))
				return Float.parseFloat(value);
			else if (Short.class.isAssignableFrom(wrapperType))
				return Short.parseShort(value);
			else if (Byte.class.isAssignableFrom(wrapperType))
				return Byte.parseByte(value);
		} catch (NumberFormatException e) {
			throw new IllegalStateException(
					"Невозможно преобразовать объект типа " + wrapperType + " из строки " + value, e);
		}
		// Boolean.valueOf never fails: "TRUE" gives true and any other text gives false.
		if (Boolean.class.isAssignableFrom(wrapperType))
			return Boolean.valueOf(value);
		else if (Character.class.isAssignableFrom(wrapperType))
			if (value.length() == 1)
				return value.charAt(0);
			else
				throw new IllegalStateException(
						"Невозможно преобразовать объект типа " + wrapperType + " из строки " + value);
		// Any other type, such as String or an enum, is returned as the raw string; enum
		// conversion happens only when a bean property is written.
		return value;
	}

	/**
	 * The value is parsed into a List<String> and each element is converted to entityType.
	 * Example: elements "1", "2", "2" with a Set target and Integer elements give a HashSet of 1
	 * and 2.
	 */
	private Object getTypedQueryListParam(final String value, final Class<?> collectionType,
			final Class<?> entityType) {
		if (value == null)
			return null;
		try {
			Collection<Object> collection;
			if (List.class.isAssignableFrom(collectionType))
				collection = new ArrayList<>();
			else if (Set.class.isAssignableFrom(collectionType))
				collection = new HashSet<>();
			else
				throw new IllegalStateException("Недопустимый тип коллекции " + collectionType);
			List<String> strEntities = OfflineUtils.parseObject(value, new TypeToken<List<String>>() {
			});
			for (String strEntity : strEntities)
				collection.add(getTypedParam(strEntity, entityType));
			return collection;
		} catch (Exception e) {
			throw new IllegalStateException(
					"Невозможно получить коллекцию " + collectionType + " объектов типа " + entityType
							+ " из строки " + value,
					e);
		}
	}

	/**
	 * All eight primitive types are mapped; only void reaches the final branch.
	 */
	private Class<?> toWrapperClass(final Class<?> paramType) {
		if (!paramType.isPrimitive())
			return paramType;
		else if (int.class.equals(paramType))
			return Integer.class;
		else if (double.class.equals(paramType))
			return Double.class;
		else if (char.class.equals(paramType))
			return Character.class;
		else if (boolean.class.equals(paramType))
			return Boolean.class;
		else if (long.class.equals(paramType))
			return Long.class;
		else if (float.class.equals(paramType))
			return Float.class;
		else if (short.class.equals(paramType))
			return Short.class;
		else if (byte.class.equals(paramType))
			return Byte.class;
		else
			throw new IllegalArgumentException("Примитивный тип не поддерживается: " + paramType.getName());
	}

	/**
	 * Indexes the URL parts by the template's length, so it expects a URL already accepted by
	 * getPriority. Example: template part {id} and value part 5 yield the entry id mapped to 5.
	 */
	private Map<String, String> getPathParams(final String fullUrlValue) {
		Map<String, String> pathParams = new HashMap<>();
		String[] parts = ServiceEngine.getUrlParts(fullUrlValue);
		for (int i = 0; i < fullUrlMetaParts.length; i++) {
			final String partMeta = fullUrlMetaParts[i];
			final String partValue = parts[i];
			// Only parts both starting and ending with braces are captured, and the key is the
			// name without the braces.
			if (partMeta.startsWith("{") && partMeta.endsWith("}"))
				pathParams.put(partMeta.substring(1, partMeta.length() - 1), partValue);
		}
		return pathParams;
	}

	private <AnnType extends Annotation> AnnType resolveMethodAnnotation(Class<AnnType> annoType, int i, Method method) {
		Annotation[] annos = getMethodParamAnnotations(i, method);
		// A parameter index beyond the annotation array yields null here.
		if (annos == null)
			return null;
		for (Annotation a : annos) {
			if (a.annotationType() == annoType)
				return (AnnType) a;
		}
		return null;
	}

	private Annotation[] getMethodParamAnnotations(int i, Method method) {
		Annotation[][] annos = method.getParameterAnnotations();
		// An out-of-range index returns null instead of throwing.
		return annos.length > i ? annos[i] : null;
	}

	private <AnnType extends Annotation> AnnType resolveFieldAnnotation(Class<AnnType> annoType, Field field) {
		for (Annotation a : field.getAnnotations()) {
			if (a.annotationType() == annoType)
				return (AnnType) a;
		}
		return null;
	}

	/**
	 * Creates the bean and fills each property from path, query or form values, in that order of
	 * precedence, based on annotations on the property's backing field.
	 */
	private Object resolveBeanParam(final Map<String, String> formParams, final Map<String, String> pathParams,
									final Map<String, String> queryParams, Class<?> beanClass) {
		Object beanParamObject;
		try {
			// The bean class needs an accessible no-argument constructor.
			beanParamObject = beanClass.newInstance();
			for (PropertyDescriptor propertyDescriptor : Introspector.getBeanInfo(beanClass)
					.getPropertyDescriptors()) {
				// Skips the property that comes from getClass.
				if ("class".equals(propertyDescriptor.getName()))
					continue;
				// A property with no backing field anywhere in the hierarchy makes findField
				// throw, which aborts the whole bean through the catch below.
				Field field = findField(beanParamObject, propertyDescriptor);
				PathParam pathParamAnn = resolveFieldAnnotation(PathParam.class, field);
				if (pathParamAnn != null) {
					setFieldValue(beanParamObject, propertyDescriptor,
							getTypedParam(pathParams.get(pathParamAnn.value()), propertyDescriptor.getPropertyType()));
					continue;
				}
				final QueryParam queryParamAnn = resolveFieldAnnotation(QueryParam.class, field);
				if (queryParamAnn != null) {
					setFieldValue(beanParamObject, propertyDescriptor, Void.class.equals(queryParamAnn.listParamValueType())
							? getTypedParam(queryParams.get(queryParamAnn.value()), propertyDescriptor.getPropertyType())
							: getTypedQueryListParam(queryParams.get(queryParamAnn.value()), propertyDescriptor.getPropertyType(),
							queryParamAnn.listParamValueType()));
					continue;
				}
				// Form values apply only when a body was present; a property without any of the
				// three annotations keeps the value the constructor gave it.
				if (formParams == null)
					continue;
				final FormParam formParamAnn = resolveFieldAnnotation(FormParam.class, field);
				if (formParamAnn != null) {
					setFieldValue(beanParamObject, propertyDescriptor,
							getTypedParam(formParams.get(formParamAnn.value()), propertyDescriptor.getPropertyType()));
					continue;
				}
			}
			return beanParamObject;
		} catch (Exception e) {
			// Every failure, including those already wrapped by setFieldValue, becomes this
			// exception with the original as cause.
			throw new IllegalStateException("Ошибка при создании экземпляра класса", e);
		}
	}

	/**
	 * A setter is used if there is one. Otherwise the field is written directly. In both cases a
	 * String is converted by enum constant name when the target type is an enum.
	 */
	private void setFieldValue(Object beanParamObject, PropertyDescriptor propertyDescriptor, Object value) {
		try {
			Method writeMethod = propertyDescriptor.getWriteMethod();
			if (writeMethod != null) {
				Class<?> paramType = writeMethod.getParameterTypes()[0];
				if (paramType.isEnum() && value instanceof String) {
					// An unknown constant name throws IllegalArgumentException, wrapped below with
					// the property name.
					value = Enum.valueOf((Class<Enum>) paramType, (String) value);
				}
				writeMethod.invoke(beanParamObject, value);
			} else {
				Field field = findField(beanParamObject, propertyDescriptor);
				// Required to write private fields directly.
				if (!field.isAccessible())
					field.setAccessible(true);
				if (field.getType().isEnum() && value instanceof String) {
					value = Enum.valueOf((Class<Enum>) field.getType(),(String)value);
				}
				field.set(beanParamObject, value);
			}
		} catch (Exception e) {
			// Setter exceptions, type mismatches and a null value for a primitive setter all end
			// up here.
			throw new IllegalStateException("Ошибка при записи " + beanParamObject.getClass().getSimpleName() + "."
					+ propertyDescriptor.getName(), e);
		}
	}

	private Field findField(Object object, PropertyDescriptor propertyDescriptor) throws NoSuchFieldException {
		return findField(object.getClass(), propertyDescriptor.getName());
	}

	/**
	 * Searches the class and then its superclasses, stopping before Object.
	 */
	private Field findField(Class clazz, String fieldName) throws NoSuchFieldException {
		while (true) {
			Field field;
			try {
				field = clazz.getDeclaredField(fieldName);
				return field;
			} catch (NoSuchFieldException e) {
				Class superclass = clazz.getSuperclass();
				// When only Object is left, the exception from the last class searched is
				// rethrown.
				if (!Object.class.equals(superclass))
					clazz = superclass;
				else
					throw e;
			}
		}
	}

	String getFullUrlMeta() {
		return fullUrlMeta;
	}

	/**
	 * Orders engines by descending priority for one URL, breaking ties by template string so the
	 * order is deterministic. Priorities are recomputed on every comparison, so an empty URL
	 * segment throws from inside a sort.
	 */
	public static class ServiceMethodEngineComparator implements Comparator<ServiceMethodEngine> {

		String fullUrlValue;

		ServiceMethodEngineComparator(String fullUrlValue) {
			this.fullUrlValue = fullUrlValue;
		}

		@Override
		public int compare(ServiceMethodEngine engine1, ServiceMethodEngine engine2) {
			long priority1 = engine1.getPriority(fullUrlValue);
			long priority2 = engine2.getPriority(fullUrlValue);
			if (priority1 == priority2)
				return engine1.getFullUrlMeta().compareTo(engine2.getFullUrlMeta());
			else
				return (priority1 > priority2 ? -1 : 1);
		}

	}
}
