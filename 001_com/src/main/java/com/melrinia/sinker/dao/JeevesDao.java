/*
 * Acts as the invocation handler behind a dynamic proxy of a DAO interface, turning each call into
 * an operation on one CounterStore. invoke reads the method's DaoMethod annotation: its type code
 * picks a group (0 reads, 1 inserts, 2 deletes, 3 updates, 4 creates schemas or indexes), and the
 * method's name, parameter types and return type then pick the operation within that group.
 * Query-based reads and deletes build an ObjectQuery from annotated parameters, an optional
 * ordering parameter and an optional trailing ORM class, run it with getPage, and stamp each
 * returned JeevesOrm with its store key in oid. Unannotated calls run default methods, the three
 * Object methods and a few store accessors, and any call that matches nothing throws
 * IllegalStateException.
 */
package com.melrinia.sinker.dao;

import serial.CounterStore;
import serial.CountersException;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import com.melrinia.ibank.print.Util;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.JeevesOrm;
import com.melrinia.sinker.query.QueryException;
import com.melrinia.sinker.query.QueryTranslator;
import com.melrinia.sinker.thesaurus.Ref;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Класс имплементирует вызов методов, помеченных аннотацией DaoMethod в интерфейсе, описывающем фанкции разающего бина в БД
 *
 */
class JeevesDao implements InvocationHandler{

    /**
     * A fresh object owned by this handler alone, used as its identity: proxyHashCode,
     * proxyToString and proxyEquals all derive from it, so two proxies compare equal only when
     * they share this handler instance.
     */
    private Object ref = new Object();
    /**
     * Used only in proxyToString to label the proxy.
     */
    private final Class<?> daoFacade;
    /**
     * The single store that every operation in this handler reads from and writes to.
     */
    private final CounterStore db;
    /**
     * Resolved once when the class loads; it is null if the reflective read in getLookupField
     * fails, and invokeDefaultMethod checks for that.
     */
    private static final MethodHandles.Lookup TRUSTED_LOOKUP = getLookupField();

    JeevesDao(Class<?> daoFacade, CounterStore db) {
        this.daoFacade = daoFacade;
        this.db = db;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A non-null annotation sends the call to the store operations; a null one falls through
        // to default and Object methods below.
        DaoMethod ma = method.getAnnotation(DaoMethod.class);
        if(ma != null) {
            if(0 == ma.type()) {
                // isList is tested before the generic List check because list takes an ORM
                // instance or class rather than annotated query parameters.
                if(isList(method)) {
                    return list(args);
                } else {
                    Class clazz = method.getReturnType();
                    if (List.class.isAssignableFrom(clazz)) {
                        return listOrm(method, args);
                    } else if (clazz.isArray()) {
                        return arrayOrm(method, args);
                    } else if(isLoad(method)) {
                        return load(args);
                    } else if(isExistsSchema(method)) {
                        return existsSchema(args);
                    } else if(isCount(method)) {
                        return count(args);
                    } else if (JeevesOrm.class.isAssignableFrom(clazz)) {
                        return loadOrmAndCheck(method, ma.notFoundMessage(), args);
                    }
                }
            } else if(2 == ma.type()) {
                if(isDeleteOrm(method)) {
                    return deleteOrm(args);
                } else if(isResetCounter(method)) {
                    return resetCounter(args);
                } else if (isDeleteSchema(method)) {
                    return deleteSchema(args);
                } else {
                    // Any type-2 method that is not one of the three named forms deletes whatever
                    // its query parameters match.
                    return deleteOrms(method, args);
                }
            } else if(3 == ma.type()) {
                if(isUpdateOrm(method)) {
                    return updateOrm(args);
                }
            } else if(1 == ma.type()) {
                if(isInsertOrm(method)) {
                    return insertOrm(args);
                }
            } else if(4 == ma.type()) {
                if (isCreateSchema(method)) {
                    return createSchema(args);
                } else if (isCreatePrimaryKey(method)) {
                    return createPrimaryKey(args);
                }
            }
        } else {
            // Default methods are tested first, so a default method whose name matches toString,
            // getSchemaId or the like still runs its own body.
            if(method.isDefault()) {
                return invokeDefaultMethod(proxy, method, args);
            } else if(isToString(method)) {
                return proxyToString();
            } else if(isHashCode(method)) {
                return proxyHashCode();
            } else if(isEquals(method)) {
                return proxyEquals(args);
            } else if(isGetDb(method)) {
                return getDatabase();
            } else if(isGetSchemaId(method)) {
                return getSchemaId(args);
            }
        }
        // Reached when no branch matched, including an annotated type 1, 3 or 4 method whose
        // signature fits none of the expected forms and any type code outside 0 to 4.
        throw new IllegalStateException("Method "+method.getName()+" not implemented yet");
    }
    

    /**
     * Runs the interface's own default body with the proxy as receiver; calling method.invoke on
     * the proxy would re-enter this handler and recurse.
     */
    private Object invokeDefaultMethod(Object proxy, Method method, Object[] args) throws Throwable {
        if(TRUSTED_LOOKUP == null) {
            throw new IllegalStateException("'TRUSTED_LOOKUP' can not be initialized");
        }
        // unreflectSpecial binds the call to the declaring interface's implementation instead of
        // dispatching virtually, and bindTo supplies the proxy as the receiver.
        return TRUSTED_LOOKUP.in(method.getDeclaringClass())
                .unreflectSpecial(method, method.getDeclaringClass())
                .bindTo(proxy)
                .invokeWithArguments(args);
    }

    private boolean isToString(Method method) {
        if("toString".equals(method.getName())) {
            if(method.getParameterTypes().length == 0) {
                if(method.getReturnType() == String.class) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches on signature alone: no parameters and a CounterStore return type.
     */
    private boolean isGetDb(Method method) {
        if(method.getParameterTypes().length == 0) {
            if(method.getReturnType() == CounterStore.class) {
                return true;
            }
        }
        return false;
    }

    private String proxyToString() {
        return "["+ref.hashCode()+"] "+daoFacade.toString();
    }

    private boolean isHashCode(Method method) {
        if("hashCode".equals(method.getName())) {
            if(method.getParameterTypes().length == 0) {
                if(method.getReturnType() == int.class) {
                    return true;
                }
            }
        }
        return false;
    }

    private int proxyHashCode() {
        return ref.hashCode();
    }

    private boolean isEquals(Method method) {
        if("equals".equals(method.getName())) {
            if(method.getParameterTypes().length == 1) {
                if(method.getParameterTypes()[0] == Object.class) {
                    if(method.getReturnType() == boolean.class) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean proxyEquals(Object[] args) {
        // A non-proxy argument, including null, fails this instanceof test and yields false.
        if(args[0] instanceof Proxy) {
            InvocationHandler ih = Proxy.getInvocationHandler(args[0]);
            if(ih instanceof JeevesDao) {
                JeevesDao other = (JeevesDao) ih;
                return ref.equals(other.ref);
            }
        }
        return false;
    }

    private Class<?> getOrmClass(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        int conformityIndex = types.length - 1;
        // types.length > 0 is checked first, so a parameterless method, whose args the proxy
        // passes as null, never reaches args.length.
        if(types.length > 0 && args.length > conformityIndex && args[conformityIndex] instanceof Class) {
            return (Class<?>) args[conformityIndex];
        }
        DaoMethod annotation = method.getAnnotation(DaoMethod.class);
        Class<?> c = annotation.orm()[0];
        if(0 == annotation.type() && JeevesOrm.class == c) {
            c = method.getReturnType();
        }
        return c;
    }

    private boolean isCaseInsensitive(Method method) {
    	DaoMethod annotation = method.getAnnotation(DaoMethod.class);
    	return annotation.caseInsensitive();
    }
    
    /**
     * Reads the page size before sorting, then copies each entry in its post-sort order with its
     * oid set.
     */
    private List<Object> listOrm(Method method, Object[] args) throws CountersException {
        ObjectQuery jq = buildObjectQuery(method,args);
        SortableObjectSet os = db.getPage(jq);
        int count = os.size();
        OrderByFieldName orderBy = getOrderBy(method, args);
        if(orderBy != null) {
			os.sort(orderBy.getFieldName(), orderBy.getDirection());
		}
        List<Object> list = new ArrayList<>();
        for(int i=0; i<count; i++) {
            list.add(getObjectFromObjectSet(i, os));
        }
        return list;
    }

	/**
	 * The first parameter typed OrderByFieldName wins and is returned as passed, even when null;
	 * an OrderByFieldId parameter is turned into a field name through the conformity array, and a
	 * null one is skipped. Only when neither parameter type is present does sortBy apply.
	 */
	private OrderByFieldName getOrderBy(Method method, Object[] args) {
		DaoMethod ma = method.getAnnotation(DaoMethod.class);
		Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
			if (OrderByFieldName.class.isAssignableFrom(type)) {
				return (OrderByFieldName) args[i];
			}
			if (OrderByFieldId.class.isAssignableFrom(type)) {
				OrderByFieldId orderById = (OrderByFieldId)args[i];
				if (orderById != null) {
					int fieldId = orderById.getFieldId();
					String[] conformity = getConformity(ma);
					if (conformity == null) {
						throw new IllegalStateException("Не задан обязательный параметр 'conformity' в аннтоации 'DaoMethod' в методе '" + method.getName() + "'");
					}
					// fieldId indexes conformity directly, so a fieldId of 2 with conformity
					// {"a","b","c"} sorts by "c"; an id outside the array throws
					// ArrayIndexOutOfBoundsException.
					return new OrderByFieldName(conformity[fieldId], orderById.getDirection());
				}
			}
		}
        String value = ma.sortBy();
        if(value.isEmpty()) {
            return null;
        }
        // sortBy packs the field and direction together, with the direction in the last character:
        // "abcX" yields field "abc" and direction "X".
        String fieldName = value.substring(0, value.length()-1);
        String direction = value.substring(value.length()-1);
        return new OrderByFieldName(fieldName, direction);
	}

	/**
	 * Normalises an empty conformity array to null, so callers test a single case.
	 */
	private String[] getConformity(DaoMethod ma) {
		String[] conformity = ma.conformity();
        if(conformity != null && conformity.length == 0) {
            conformity = null;
        }
		return conformity;
	}

    private Object[] arrayOrm(Method method, Object[] args) throws CountersException {
        List<Object> list = listOrm(method, args);
        Class<?> ormClass = getOrmClass(method, args);
        // Array.newInstance makes an array of the ORM class itself, so the result can be returned
        // from a method declared to return that class's array type.
        return list.toArray((Object[])Array.newInstance(ormClass, list.size()));
    }

    private boolean isList(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("list".equals(method.getName())) {
            if(List.class.isAssignableFrom(clazz)) {
                if(parameters.length > 0 && JeevesOrm.class.isAssignableFrom(parameters[0])) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<Object> list(Object[] args) throws CountersException {
        // Accepts either a Class or an ORM instance; the query uses no filter, so every stored
        // object of that class is returned.
        Class ormClass = args[0] instanceof Class ? (Class) args[0] : args[0].getClass();
        ObjectQuery jq = newQuery(ormClass);
        SortableObjectSet os = db.getPage(jq);
        int count = os.size();
        List<Object> list = new ArrayList<>();
            for(int i=0; i<count; i++) {
                list.add(getObjectFromObjectSet(i, os));
        }
        return list;
    }

    private boolean isCount(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("count".equals(method.getName())) {
            if(int.class.isAssignableFrom(clazz)) {
                if(parameters.length == 1 && parameters[0] != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The size of an unfiltered page of the given class, which isCount guarantees arrives as the
     * only argument.
     */
    private int count(Object[] args) throws CountersException {
        Class ormClass = (Class) args[0];
        ObjectQuery jq = newQuery(ormClass);
        SortableObjectSet os = db.getPage(jq);
        return os.size();
    }

    private boolean isLoad(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("load".equals(method.getName())) {
            if(parameters.length == 1) {
                if(parameters[0] == Long.TYPE) {
                    if(JeevesOrm.class.isAssignableFrom(clazz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The loaded object is given the id it was loaded by, so a later updateOrm can write it back
     * under the same key.
     */
    private Object load(Object[] args) throws CountersException {
        Long id = (Long) args[0];
        Object o = db.load(id);
        if(o instanceof JeevesOrm) {
            ((JeevesOrm)o).oid = id;
        }
        return o;
    }

    
    /**
     * Succeeds only when exactly one object matches. Zero or several matches return null unless
     * notFoundMessage is set, in which case that message is thrown. Store errors are rethrown the
     * same way, as an unchecked RuntimeException when the method declares no exceptions, so
     * callers are not handed an undeclared checked exception, and otherwise as SinkerException
     * with code 4.
     */
    private Object loadOrmAndCheck(Method method, String notFoundMessage, Object[] args) throws SinkerException {
        try {
            ObjectQuery jq = buildObjectQuery(method,args);
            SortableObjectSet os = db.getPage(jq);
            int count = os.size();
            if(count == 1) {
                return getObjectFromObjectSet(0, os);
            } else if(Util.isNotEmpty(notFoundMessage)) {
                // Arguments are turned into strings first, so MessageFormat prints them as given:
                // "Not found {0}" with 1234L gives "Not found 1234", with no locale grouping, and
                // a null argument prints "null".
                String msg = MessageFormat.format(notFoundMessage, prepareArgsForErrorMessage(args));
                if(method.getExceptionTypes().length == 0) {
                    throw new RuntimeException(msg);
                } else {
                    throw new SinkerException(4, msg);
                }
            } else {
                return null;
            }
        } catch (CountersException e) {
            if(method.getExceptionTypes().length == 0) {
                throw new RuntimeException("Ошибка при взаимодействии с БД", e);
            } else {
                throw new SinkerException(4, "Ошибка при взаимодействии с БД", e);
            }
        }
    }

    private String[] prepareArgsForErrorMessage(Object[] args) {
        // A method without parameters gets null args from the proxy.
        String[] result = new String[args == null ? 0 : args.length];
        for(int i=0; i<result.length; i++) {
            result[i] = String.valueOf(args[i]);
        }
        return result;
    }

    /**
     * Each parameter must be one of: a Filter-annotated value, a ClientQuery-annotated String or
     * null, an order-by parameter handled in getOrderBy, or the ORM class as the final argument;
     * anything else throws. Filter criteria receive a flag set only for type-2 deletes.
     */
    private ObjectQuery buildObjectQuery(Method method, Object[] args) throws CountersException {
		Class<?> ormClass = getOrmClass(method, args);
		ObjectQueryBuilder qb = new ObjectQueryBuilder();
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            Filter filter = resolveMethodAnnotation(Filter.class, i, method);
            if (filter != null) {
                qb.addCriterion(filter, args[i], method.getAnnotation(DaoMethod.class).type() == 2);
            }
            else {
                ClientQuery clientQuery = resolveMethodAnnotation(ClientQuery.class, i, method);
                if (clientQuery != null) {
                    if(args[i] instanceof String || args[i] == null) {
						qb.criterion(resolveClientQuery((String)args[i], clientQuery, method.getAnnotation(DaoMethod.class), ormClass));
                    } else {
                    	throw new IllegalStateException("Не корректный типа значения параметра N" + i + " в методе " + method.getName() + ". Ожидается java.lang.String");
                    }
                }
                else if (OrderByFieldName.class == types[i]) {
					//Прочитано в getOrderBy()
				}
                else if (OrderByFieldId.class == types[i]) {
					//Прочитано в getOrderBy()
				}
				else if (i == args.length - 1 && ormClass == args[i]) {
                    //Skip - класс орм должен быть последним параметром в методе
                }
                else {
                    throw new IllegalStateException("Не удалось определить значение параметра_" + i + " в методе " + method.getName());
                }
            }
        }

        // The case flag comes straight from the annotation's caseInsensitive attribute.
        return qb.build(isCaseInsensitive(method), ormClass);
    }

    /**
     * Returns the first annotation on the given parameter whose type is exactly annType, or null
     * when the index is out of range or none matches.
     */
    private <AnnType> AnnType resolveMethodAnnotation(Class<AnnType> annType, int paramIndex, Method method) {
        Annotation[][] annotations = method.getParameterAnnotations();
        if (annotations.length > paramIndex) {
        	Annotation[] anns = annotations[paramIndex];
            if (anns != null) {
                for (Annotation ann : anns) {
                    if (ann.annotationType() == annType) {
                        return (AnnType) ann;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null or blank queries and queries whose ClientQuery disables translation are passed through
     * unchanged. Otherwise the type name comes from the class's Ref annotation, falling back to
     * the method's ormType, and QueryTranslator rewrites the query using the optional conformity
     * mapping.
     */
    private String resolveClientQuery(String query, ClientQuery clientQuery, DaoMethod ma, Class<?> ormClass) {
        if(query == null || query.trim().isEmpty()) {
            return query;
        }
        if(!clientQuery.translate()) {
            return query;
        }
        String ormType = null;
        Ref ref = ormClass.getAnnotation(Ref.class);
        if(ref == null) {
            ormType = ma.ormType();
            if(ormType == null || ormType.isEmpty()) {
                throw new IllegalStateException("Тип объекта '"+ormClass+"' должен быть наследником 'ClientRef' или содержать аттрибут 'ormType' в 'DaoMethod' аннотации");
            }
        } else {
            ormType = ref.type();
        }
        String[] conformity = getConformity(ma);
        try {
            QueryTranslator qt = new QueryTranslator(ormType, query, conformity);
            query = qt.getJeevesQueryString();
        } catch (QueryException e) {
            // A translation failure becomes unchecked, so DAO methods need not declare
            // QueryException.
            throw new IllegalStateException("Невалидные параметры запроса '"+query+"'", e);
        }
        return query;
    }

    /**
     * Pairs the object and its key at the same index in the set, so the caller gets each ORM with
     * its store key in oid.
     */
    private Object getObjectFromObjectSet(int index, SortableObjectSet os) {
        Object obj = os.getObject(index);
        if(obj instanceof JeevesOrm) {
            ((JeevesOrm)obj).oid = os.getKey(index);
        }
        return obj;
    }

    private boolean isDeleteOrm(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("deleteOrm".equals(method.getName())) {
            if(parameters.length == 1) {
                if(parameters[0] == Long.TYPE) {
                    if(clazz == Integer.TYPE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports 1 after remove returns, without checking whether the id existed.
     */
    private int deleteOrm(Object[] args) throws CountersException {
        Long oid = (Long) args[0];
        db.remove(oid);
        return 1;
    }

    private boolean isResetCounter(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("resetCounter".equals(method.getName())) {
            if(parameters.length == 1) {
                if(parameters[0] instanceof Class) {
                    if(clazz == Boolean.TYPE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean resetCounter(Object[] args) {
        try {
            Class schema = (Class) args[0];
            // The counter is keyed by the full class name, as in existsSchema and deleteSchema.
            db.removeCounter(schema.getName());
            return true;
        } catch (CountersException e) {
            return false;
        }
    }

    /**
     * The count is taken from a getPage run before the same query is passed to savePage.
     */
    private int deleteOrms(Method method, Object[] args) throws CountersException {
        ObjectQuery jq = buildObjectQuery(method,args);
        int deleteCount = db.getPage(jq).size();
        db.savePage(jq);
        return deleteCount;
    }

    private boolean isUpdateOrm(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("updateOrm".equals(method.getName())) {
            if(parameters.length == 1) {
                if(JeevesOrm.class.isAssignableFrom(parameters[0])) {
                    if(clazz == Boolean.TYPE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the object back under its current oid, which load, insertOrm and the query reads set.
     */
    private boolean updateOrm(Object[] args) throws CountersException {
        JeevesOrm orm = (JeevesOrm) args[0];
        db.put(orm.oid, orm);
        return true;
    }

    private boolean isInsertOrm(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("insertOrm".equals(method.getName())) {
            if(parameters.length == 1) {
                if(JeevesOrm.class.isAssignableFrom(parameters[0])) {
                    if(clazz == Long.TYPE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private long insertOrm(Object[] args) throws CountersException {
        JeevesOrm orm = (JeevesOrm) args[0];
        // The key the store assigns is copied into the object, so that instance can later be given
        // to updateOrm or deleteOrm.
        long oid = db.store(orm);
        orm.oid = oid;
        return oid;
    }

    private boolean isExistsSchema(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("existsSchema".equals(method.getName())) {
            if(parameters.length == 1) {
                if(parameters[0] == String.class || parameters[0] instanceof Class) {
                    if(clazz == Boolean.TYPE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean existsSchema(Object[] args) throws CountersException {
        // A String argument is used as the counter name directly; a Class contributes its fully
        // qualified name, matching deleteSchema and resetCounter.
        String counterName = args[0] instanceof String ? args[0].toString() : ((Class) args[0]).getName();
        return db.listCounters().contains(counterName);
    }

    private boolean isDeleteSchema(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("deleteSchema".equals(method.getName())) {
            if(parameters.length == 1) {
                if(parameters[0] == String.class || parameters[0] instanceof Class) {
                    if(clazz == Boolean.TYPE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true once dropTable returns; a store failure surfaces as CountersException rather
     * than false.
     */
    private boolean deleteSchema(Object[] args) throws CountersException {
        String counterName = args[0] instanceof String ? args[0].toString() : ((Class) args[0]).getName();
        db.dropTable(counterName);
        return true;
    }
    
    
    private boolean isCreateSchema(Method method) {
        Class clazz = method.getReturnType();
        Class[] parameters = method.getParameterTypes();
        if("createSchema".equals(method.getName())) {
            if(parameters.length == 1) {
                if(parameters[0] == String.class || parameters[0] instanceof Class) {
                    if(clazz == Boolean.TYPE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isCreatePrimaryKey(Method method) {
        Class[] parameters = method.getParameterTypes();
        if("createPrimaryKey".equals(method.getName())) {
            if(parameters.length == 3) {
                if(parameters[0] == String.class && parameters[1] == Boolean.TYPE && parameters[2] instanceof Class ) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean createSchema(Object[] args) throws CountersException {
        // Both forms create the schema: for a class name the store's deleteCounter adds the schema
        // under that name (ObjectDatabase.addSchema), as createTable does for a Class.
        if(args[0] instanceof String) {
            db.deleteCounter((String) args[0]);
        } else {
            db.createTable((Class) args[0]);
        }
        return true;
    }

    /**
     * The interface passes (name, flag, class) but setIndexed takes (class, name, flag), so the
     * arguments are reordered here; the Boolean is unboxed by the call.
     */
    private boolean createPrimaryKey(Object[] args) throws CountersException {
        db.setIndexed((Class) args[2], (String) args[0], (Boolean) args[1]);
        return true;
    }

    /**
     * Builds a query with no filter over the whole class and turns DocSyncException into
     * CountersException, so callers handle one exception type.
     */
    private static ObjectQuery newQuery(Class ormClass) throws CountersException {
        try {
            return new ObjectQuery(ormClass, null);
        } catch (DocSyncException e) {
            throw new CountersException(e.getMessage(), e);
        }
    }

    private CounterStore getDatabase() {
        return db;
    }

    /**
     * Reads the private static IMPL_LOOKUP field of MethodHandles.Lookup by reflection; any
     * failure, for example when module rules refuse setAccessible, gives null instead of failing
     * class initialisation.
     */
    private static MethodHandles.Lookup getLookupField() {
        try {
            Field field = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
            field.setAccessible(true);
            return (MethodHandles.Lookup) field.get(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean isGetSchemaId(Method method) {
        Class[] parameters = method.getParameterTypes();
        if("getSchemaId".equals(method.getName())) {
            if(method.getParameterTypes().length == 1) {
                if(parameters[0] == Long.TYPE || parameters[0] instanceof Class) {
                    if(method.getReturnType() == Integer.TYPE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A Long argument is resolved with hashOf, while a Class is looked up with getIndex by its
     * fully qualified name.
     */
    private int getSchemaId(Object[] args) throws CountersException {
        if(args[0] instanceof Long) {
            return db.hashOf((Long) args[0]);
        } else {
            return db.getIndex(((Class)args[0]).getName());
        }
    }
}
