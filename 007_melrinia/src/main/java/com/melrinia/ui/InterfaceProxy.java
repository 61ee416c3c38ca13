/*
 * Builds dynamic proxies that implement an interface by delegating to a NamedFunction, or to a Map
 * from method names to NamedFunctions. Each interface gets one cached InterfaceProxy holding its
 * proxy class constructor. Each create call makes a new proxy instance with a ProxyHandler bound
 * to that cached object and the implementation. invoke picks the function, converts the arguments
 * with ValueConverter, applies the function and converts the result to the method's return type.
 */
package com.melrinia.ui;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

public class InterfaceProxy {
	/**
	 * Holds the proxy class constructor that takes an InvocationHandler, as returned by
	 * createProxyInstance, not a proxy instance.
	 */
	private final Object proxy;

	private static Hashtable proxyCache = new Hashtable();

	static Object create(final Class targetInterface, final Object implement) {
		if (!targetInterface.isInterface()) {
			throw new IllegalArgumentException();
		}
		InterfaceProxy p = (InterfaceProxy) proxyCache.get(targetInterface);
		if (p == null) {
			// An interface with no methods is rejected before anything is cached, so it fails on
			// every call.
			if (targetInterface.getMethods().length == 0) {
				throw new RuntimeException("Cannot convert " + implement + " to interface "
						+ targetInterface.getName() + " with no methods");
			}
			p = new InterfaceProxy(targetInterface);
			proxyCache.put(targetInterface, p);
		}
		return newProxy(p.proxy, p, implement);
	}

	private InterfaceProxy(final Class targetInterface) {
		proxy = createProxyInstance(new Class[] { targetInterface });
	}

	/**
	 * A Map implementation is looked up by method name alone, so overloaded methods share one
	 * function. Any other kind of implementation throws.
	 */
	Object invoke(final Object implement, final Method method, final Object[] args) {
		if (implement instanceof Map) {
			return invokeMapped((Map) implement, method, args);
		}
		if (implement instanceof NamedFunction) {
			return invokeFunction((NamedFunction) implement, method, args);
		}
		throw new IllegalArgumentException("Implementation " + implement + " cannot be invoked.");
	}

	private Object invokeMapped(final Map implement, final Method method, final Object[] args) {
		String name = method.getName();
		NamedFunction f = (NamedFunction) implement.get(name);
		if (f == null) {
			throw new RuntimeException("Function for call method " + name + " not found.");
		}
		return invokeFunction(f, method, args);
	}

	/**
	 * Converts the arguments, applies the function and converts its result
	 * to the return type of the method.
	 */
	private Object invokeFunction(final NamedFunction f, final Method method, final Object[] rawArgs) {
		Object res;
		// Reflection passes null args for no-argument methods, which is treated as an empty array
		// here.
		int size = rawArgs == null ? 0 : rawArgs.length;
		Object[] args;
		args = new Object[size];
		if (size != 0) {
			for (int i = 0; i != size; ++i) {
				final Object obj = rawArgs[i];
				args[i] = ValueConverter.convertArgument(obj);
			}
		}
		Object rawResult;
		try {
			rawResult = f.apply(args);
		} catch (FunctionException e) {
			// FunctionException is rethrown as its runtime form, so proxy methods need not declare
			// it.
			throw e.toRuntimeException();
		}
		Class<?> ret = method.getReturnType();
		// Void methods return null whatever the function produced.
		if (ret == void.class) {
			res = null;
		} else {
			res = ValueConverter.convertResult(rawResult, ret);
		}
		return res;
	}

	private Object createProxyInstance(final Class[] interfaces) {
		final Class<?> proxyClass = Proxy.getProxyClass(interfaces[0].getClassLoader(), interfaces);
		try {
			// Dynamic proxy classes expose a public constructor taking an InvocationHandler, so
			// the catch below covers an unexpected case.
			final Constructor<?> constructor = proxyClass.getConstructor(new Class[] { InvocationHandler.class });
			return constructor;
		} catch (final NoSuchMethodException e) {
			throw new IllegalStateException();
		}
	}

	private static Object newProxy(final Object constructor, final InterfaceProxy p, final Object interf) {
		final Constructor<?> co = (Constructor<?>) constructor;
		try {
			final java.lang.reflect.InvocationHandler h = new ProxyHandler(p, interf);
			return co.newInstance(new Object[] { h });
		} catch (final Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
