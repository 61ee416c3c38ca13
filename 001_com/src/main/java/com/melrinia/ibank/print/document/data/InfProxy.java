/*
 * Lets code view an object of an unrelated class through a given interface, using a dynamic proxy.
 * Each call is forwarded to the wrapped object's method with the same name and parameter types.
 * Results are adapted on the way back: an enum result for a primitive return type is reduced
 * through one of the enum's getters, and a result whose class differs from the declared object
 * return type is wrapped in a proxy for that type. Proxies over enum constants are cached per
 * constant.
 */
package com.melrinia.ibank.print.document.data;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

public class InfProxy implements InvocationHandler {
    /**
     * Keyed by the enum constant alone, with its proxy as the value; entries are never removed.
     */
    private static final ConcurrentHashMap<Object, Object> ENUM_IMPL_CACHE = new ConcurrentHashMap<>();
    private Object nativeImpl;

    private InfProxy(Object nativeImpl) {
        this.nativeImpl = nativeImpl;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?>[] argTypes = method.getParameterTypes();
        // Two proxies are equal only if they are the same proxy, while toString and hashCode come
        // from the wrapped object.
        if ("equals".equals(method.getName()) && argTypes.length == 1) {
            return proxy == args[0];
        }
        if ("toString".equals(method.getName()) && argTypes.length == 0) {
            return nativeImpl.toString();
        }
        if ("hashCode".equals(method.getName()) && argTypes.length == 0) {
            return nativeImpl.hashCode();
        }

        // The wrapped class needs a public method with exactly the interface method's name and
        // parameter types; getMethod throws NoSuchMethodException when there is none.
        Method implMethod = nativeImpl.getClass().getMethod(method.getName(), argTypes);
        if (implMethod == null) {
            throw new IllegalStateException(
                    "Method " + method.getName() + " not found in " + nativeImpl.getClass());
        }
        // A null result is returned as it is, with no adaptation.
        Object result = implMethod.invoke(nativeImpl, args);
        if (result == null) {
            return null;
        }

        Class<?> implRetType = implMethod.getReturnType();
        Class<?> interfaceRetType = method.getReturnType();
        // An enum result is reduced to a primitive through the first of its public methods without
        // parameters whose return type matches, for example an int code; Enum's own ordinal and
        // hashCode are not taken.
        if (isEnumClass(implRetType) && interfaceRetType.isPrimitive()) {
            for (Method m : implRetType.getMethods()) {
                if (m.getReturnType() == interfaceRetType && m.getDeclaringClass() != Enum.class && m.getParameterCount() == 0) {
                    return m.invoke(result);
                }
            }
        }
        // When the object return types differ, the raw result is wrapped in a proxy for the
        // interface's declared return type, which lets nested adapter interfaces reach deeper
        // objects.
        if ((implRetType != interfaceRetType) && !implRetType.isPrimitive() && !interfaceRetType.isPrimitive()) {
            return castTo(method.getReturnType(), result);
        }
        return result;
    }

    /**
     * Null gives null. An enum constant, including one with a body, gets a single cached proxy;
     * any other object gets a new proxy on every call.
     */
    @SuppressWarnings("unchecked")
    public static <Inf> Inf castTo(Class<Inf> iface, Object impl) {
        if (impl == null) return null;

        if (impl != null && isEnumClass(impl.getClass())) {
            Object cachedValue = ENUM_IMPL_CACHE.get(impl);
            if (cachedValue != null) {
                return (Inf)cachedValue;
            }
            // Locking on the interface class makes proxy creation for that interface run one
            // thread at a time. putIfAbsent keeps the first proxy stored, so a later thread reads
            // back that same instance.
            synchronized (iface) {
                Object proxy = createProxy(iface, impl);
                ENUM_IMPL_CACHE.putIfAbsent(impl, proxy);
            }
            return (Inf) ENUM_IMPL_CACHE.get(impl);
        } else {
            return (Inf) createProxy(iface, impl);
        }
    }

    private static Object createProxy(Class<?> iface, Object impl) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InfProxy(impl));
    }

    private static boolean isEnumClass(Class<?> clazz) {
        // An enum constant with a body is an instance of an anonymous subclass whose superclass is
        // the enum type.
        return clazz.isEnum() || (clazz.isAnonymousClass() && clazz.getSuperclass().isEnum());
    }
}
