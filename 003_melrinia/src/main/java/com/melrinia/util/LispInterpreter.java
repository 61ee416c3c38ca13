/*
 * Evaluates a small Lisp-like language. Parser turns source into ExprValue trees, and evaluate,
 * evalElement and evalList walk them against ScopedContext scopes and named AttributeStore2
 * modules. The head of a call is matched in this order: the fixed builtins table, functions bound
 * in the current context, functions in modules listed in the current module's keys, and finally
 * arity-suffixed names such as foo@2. Modules live in one name-keyed table on the shared instance,
 * seeded with $USER$, which is the default scope. evalString, loadModule and registerModule first
 * check that the interpreter's code source and its caller's carry matching signers, and otherwise
 * return without effect.
 */
package com.melrinia.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;


public class LispInterpreter {

	/**
	 * The default module: evaluate falls back to it when given no context, and the constructor
	 * registers it under $USER$.
	 */
	private final AttributeStore2 userModule = new AttributeStore2("$USER$");

	/**
	 * Maps module name to module and is read by getModule, findModule, importModule and
	 * findFunction. getModule casts entries to AttributeStore2, so a registered ScopedContext of
	 * another type fails there.
	 */
	private final Hashtable modules = new Hashtable();

	private static final LispInterpreter instance = new LispInterpreter();

	/**
	 * Maps builtin name to handler. evalList consults this map before any user definition and
	 * passes the unevaluated argument forms. The map is wrapped unmodifiable so callers of
	 * getBuiltins cannot change it.
	 */
	private static final Map builtins;
	static {
		Map builtins_ = new HashMap();
		builtins_.put("add", new AddOperator());
		builtins_.put("and", new AndOperator());
		builtins_.put("catch", new TryCatchFunction());
		builtins_.put("cond", new ConditionalFunction());
		builtins_.put("consume", new TernaryFunction());
		builtins_.put("defstruct", new DefStructHandler());
		builtins_.put("defun", new DefunOperator());
		builtins_.put("div", new DivOperator());
		builtins_.put("do", new DoFunction());
		builtins_.put("eq", new EqualsFunction2());
		builtins_.put("gt", new com.melrinia.core.GreaterThanFunction());
		builtins_.put("gte", new GteOperator());
		builtins_.put("add-event-listener", new ListFunctionEvaluator());
		builtins_.put("add-hot-key", new HotKeyFunction());
		builtins_.put("if", new IfFunction());
		builtins_.put("lt", new LessThanFunction());
		builtins_.put("lte", new LessEqualOperator());
		builtins_.put("map", new MapOperator());
		builtins_.put("module", new ModuleOperator());
		builtins_.put("mul", new MultiplyFunction());
		builtins_.put("not", new NotOperator());
		builtins_.put("noteq", new EqualsFunction());
		builtins_.put("or", new OrOperator());
		builtins_.put("print", new TreePrinterVisitor());
		builtins_.put("println", new PrintlnOperator());
		builtins_.put("progn", new Progn());
		builtins_.put("return", new ReturnFunction());
		builtins_.put("setf", new SetfCommand());
		builtins_.put("setvar", new SetvarOperator());
		builtins_.put("sub", new SubtractFunction());
		builtins_.put("throw", new ThrowFunction());
		builtins_.put("typeof", new TypeofOperator());

		builtins_.put("make-hash-table", new MakeHashTableOperator());
		builtins_.put("gethash", new GethashOperator());
		builtins_.put("remhash", new RemhashOperator());
		builtins_.put("clrhash", new ClrhashOperator());
		builtins_.put("list", new ListOperator());
		builtins_.put("eval", new EvalFunction());
		builtins_.put("dolist", new DolistOperator());
		builtins_.put("sort-list", new SortListFunction());
		builtins_.put("instance", new InstanceOperator());

		builtins = Collections.unmodifiableMap(builtins_);
	}

	/**
	 * Indices into primitiveClasses.
	 */
	public final static int BYTE_TYPE = 0;
	public final static int SHORT_TYPE = 1;
	public final static int INT_TYPE = 2;
	public final static int LONG_TYPE = 3;
	public final static int DOUBLE_TYPE = 4;
	public final static int FLOAT_TYPE = 5;
	public final static int BOOLEAN_TYPE = 6;
	public final static int CHAR_TYPE = 7;
	/**
	 * The order must match the *_TYPE constants, because primitiveIndex returns a position in this
	 * array and the switches compare that position with them.
	 */
	public static Class[] primitiveClasses = {
		byte.class, short.class, int.class, long.class,
		double.class, float.class, boolean.class, char.class
	};


	/**
	 * Maps label to LineInfoProvider; addHook fills it and getErrorPosition reads it when an error
	 * frame is recorded.
	 */
	private Hashtable hooks = new Hashtable();

	/**
	 * Counts nested evaluate calls on the shared instance; isEvaluating reads it.
	 */
	private int evalDepth = 0;

	/**
	 * Registers the default module so that it can be found by name like any other module.
	 */
	protected LispInterpreter() {
		modules.put("$USER$", userModule);
	}

	public static LispInterpreter getInstance() {
		return instance;
	}

	/**
	 * True only for names in the builtins table, which evalList dispatches without evaluating the
	 * arguments.
	 */
	static boolean isBuiltin(String name) {
		return builtins.containsKey(name);
	}

	// Returns the first caller outside the reflection frames and that caller's caller.
	private Class[] callerClasses() {
		// Slot 0 holds the guarded entry point's class and slot 1 its caller. Both stay null when
		// the stack has fewer than three frames.
		Class[] result = new Class[2];
		// Frames are read with StackWalker now that sun.reflect.Reflection is gone: its
		// getCallerClass(i) was frames.get(i - 1), and getCallerClass(0), Reflection itself, was
		// always skipped.
		java.util.List frames = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(s -> s.limit(6).map(f -> f.getDeclaringClass()).collect(java.util.stream.Collectors.toList()));
		// Skips up to five reflection frames; if all five belong to sun.reflect, both entries stay
		// null and the guarded entry points refuse the call. Frame 0 is this method, so the search
		// starts at the guarded entry point and compares the interpreter with its caller.
		for (int i = 2; i < 6 && i < frames.size(); ++i) {
			// Example: when class X calls loadModule, the frames are [LispInterpreter,
			// LispInterpreter, X, ...]. The first pass therefore takes frames 1 and 2 and yields
			// {LispInterpreter, X}.
			Class call = (Class) frames.get(i - 1);
			if (!call.getName().startsWith("sun.reflect")) {
				result[0] = call;
				result[1] = (Class) frames.get(i);
				break;
			}
		}
		return result;
	}

	private boolean sameSigners(CodeSource first, CodeSource second) {
		// If either signers are null...
		boolean sameSigners = false;
		if (first == null && second == null)
			sameSigners = true;
		else if (first == null || second == null)
			sameSigners = false;
		// Else, compare the signers
		else {
			// Get the certificates
			Certificate[] signersClientCookie = first.getCertificates();
			Certificate[] signersServerVersion = second.getCertificates();
			// If either signers are null...
			if (signersClientCookie == null && signersServerVersion == null)
				sameSigners = true;
			else if (signersClientCookie == null || signersServerVersion == null)
				sameSigners = false;
			// Else, compare signers
			else {
				// Every certificate of first must appear in second, but second may hold extra
				// ones. So first {A} with second {A, B} matches while the reverse does not, and an
				// empty first array matches any non-null second.
				sameSigners = true;
				for (int k = 0; k < signersClientCookie.length; ++k) {
					boolean contains = false;
					for (int m = 0; m < signersServerVersion.length; ++m) {
						if (signersClientCookie[k].equals(signersServerVersion[m])) {
							contains = true;
							break;
						}
					}
					if (!contains) {
						sameSigners = false;
						break;
					}
				}
			}
		}
		return sameSigners;
	}

	/**
	 * Runs a parsed program. A LIST node is treated as a sequence of top-level forms evaluated in
	 * order in one context, and the last value is returned, or null for an empty list. Any other
	 * node is evaluated alone.
	 */
	Object evaluate(ExprValue expr, ScopedContext context) throws InterpreterException {
		try {
			// The decrement sits in finally, so the depth returns to its earlier value even when
			// evaluation throws.
			evalDepth++;
			// A null context means the default $USER$ module, which loadModule relies on.
			if (context == null) context = userModule;
			if (expr.getAlias().equals("LIST")) {
				Vector forms = (Vector)expr.getValue(null, context);
				Object result = null;
				Enumeration e = forms.elements();
				while (e.hasMoreElements()) {
					result = evalElement((ExprValue)e.nextElement(), context);
				}
				return result;
			} else {
				return evalElement(expr, context);
			}
		} finally {
			evalDepth--;
		}
	}

	/**
	 * Returns NIL without parsing when the signer check fails.
	 */
	public Object evalString(String str, ScopedContext context)
	throws InterpreterException, LoadException, UnsupportedEncodingException {
		Class[] classes = callerClasses();
		if (classes[0] == null || classes[1] == null) return Atoms.NIL;
		if (!sameSigners(classes[0].getProtectionDomain().getCodeSource(),
				classes[1].getProtectionDomain().getCodeSource())) {
			return Atoms.NIL;
		}
		// The source is encoded as Cp1251 before parsing. Characters that charset cannot map
		// become its replacement byte.
		ByteArrayInputStream inStr = new ByteArrayInputStream(str.getBytes("Cp1251"));
		Parser parser = new Parser(inStr);
		ExprValue expr = parser.parse();
		return evaluate(expr, context);
	}

	/**
	 * Builds the call form (name arg...) and evaluates it as a list in the given context, so name
	 * resolution follows evalList. Null operands become NIL, and every other operand is wrapped
	 * with newJavaObject. It goes straight to evalList, so evalDepth is not changed.
	 */
	public Object callFunction(String name, Vector operands, ScopedContext context)
	throws InterpreterException {
		Vector call = new Vector();
		call.addElement(new Atoms("@", name, Atoms.TYPE_NAME_INDEX));
		if (operands != null) {
			for (int i = 0; i < operands.size(); ++i) {
				if (operands.elementAt(i) == null) call.addElement(Atoms.NIL);
				else call.addElement(Atoms.newJavaObject(operands.elementAt(i)));
			}
		}
		return evalList(Atoms.newList(call), context);
	}

	/**
	 * Evaluates the whole module source in the default context. Its last form must yield an
	 * ExprValue whose value is an AttributeStore2, or the casts throw ClassCastException. Returns
	 * null when the signer check fails.
	 */
	public ScopedContext loadModule(String name, InputStream is)
	throws InterpreterException, LoadException {
		Class[] classes = callerClasses();
		if (classes[0] == null || classes[1] == null) return null;
		if (!sameSigners(classes[0].getProtectionDomain().getCodeSource(),
				classes[1].getProtectionDomain().getCodeSource())) {
			return null;
		}
		Parser parser = new Parser(is, name);
		ExprValue module = parser.parse();
		Object result = evaluate(module, null);
		return (AttributeStore2)((ExprValue)result).getValue(null, null);
	}

	/**
	 * A null key or hook is ignored, and a second hook under the same key replaces the first.
	 */
	public void addHook(String key, LineInfoProvider hook) {
		if (hook == null || key == null) return;
		hooks.put(key, hook);
	}

	/**
	 * Non-ExprValue input goes through toSexp. NIL, NUMBER, STRING and VECTOR nodes evaluate to
	 * themselves, NAME nodes are looked up, LIST nodes are called, and any other alias is returned
	 * unchanged.
	 */
	Object evalElement(Object elem, ScopedContext context)
	throws InterpreterException {
		if (!(elem instanceof ExprValue)) return toSexp(elem);
		ExprValue exprVal = (ExprValue)elem;
		String type = exprVal.getAlias();
		if ("NIL".equals(type) || "NUMBER".equals(type)
				|| "STRING".equals(type) || "VECTOR".equals(type)) return exprVal;
		if ("NAME".equals(type)) {
			return resolveName(exprVal.getValue(null, context), context);
		} else if ("LIST".equals(type)) {
			Object obj = evalList(exprVal, context);
			// A call whose handler yields null is reported as NIL, so a list form never evaluates
			// to null.
			if (obj == null) return Atoms.NIL;
			else return obj;
		}
		return elem;
	}

	/**
	 * Looks in the module named by the context first. A missing binding, or one that resolves to
	 * null, falls back to the context's own lookup, and an unknown name yields NIL. The result is
	 * wrapped as a named node so the name travels with the value. getModule throws if the
	 * context's name is not a registered module.
	 */
	private Object resolveName(Object name, ScopedContext context) throws InterpreterException {
		Object value = getModule(context.getName()).getValue(name.toString());
		if (value == null || ((ExprValue)value).resolveValue(null, context) == null) {
			value = context.lookup(name.toString());
			if (value == null) value = Atoms.NIL;
		}
		return Atoms.newNamed(name.toString(), value);
	}

	/**
	 * Puts a backslash before each double quote and leaves everything else, including existing
	 * backslashes, as it is: a"b becomes a\"b.
	 */
	public static String escapeQuotes(String str) {
		int len = str.length();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < len; i++) {
			if (str.charAt(i) == '"') buf.append('\\');
			buf.append(str.charAt(i));
		}
		return buf.toString();
	}

	/**
	 * Throws RuntimeException for an unknown name, whereas findModule returns null instead.
	 */
	public AttributeStore2 getModule(String name) {
		AttributeStore2 module = (AttributeStore2)modules.get(name);
		if (module == null) throw new RuntimeException("Module " + name + " not found!");
		return module;
	}

	public AttributeStore2 findModule(String name) {
		return (AttributeStore2)modules.get(name);
	}

	/**
	 * Throws RuntimeException if moduleName is not registered, before the target is touched.
	 */
	public void importModule(String moduleName, AttributeStore2 to) {
		AttributeStore2 module = (AttributeStore2)modules.get(moduleName);
		if (module == null) throw new RuntimeException("Module " + moduleName + " not found!");
		to.addKey(module.getName());
	}

	/**
	 * Keys the module by its own name, replacing any module already registered under that name.
	 * Does nothing when the signer check fails.
	 */
	public void registerModule(ScopedContext module) {
		Class[] classes = callerClasses();
		if (classes[0] == null || classes[1] == null) return;
		if (!sameSigners(classes[0].getProtectionDomain().getCodeSource(),
				classes[1].getProtectionDomain().getCodeSource())) {
			return;
		}
		modules.put(module.getName(), module);
	}

	/**
	 * Calls the function named by the head of a list form. Lookup runs in this order: a builtin; a
	 * function bound in the context, run in that same context; a function in a module listed in
	 * the current module's keys, run in a new scope over that module. If none is found, the same
	 * searches repeat with the arity-suffixed name, or only the named external module is searched
	 * when the head carries one. The handler's result is cast to ExprValue.
	 */
	Object evalList(ExprValue exprValue, ScopedContext context)
	throws InterpreterException {
		Vector sexp = (Vector)exprValue.getValue(null, context);
		AbstractFunction functionHandler = null;
		try {
			exprValue = (ExprValue)sexp.firstElement();
			String name = (String)exprValue.getValue(null, context);
			String externalModuleName = exprValue.getText();
			ScopedContext attrs = context;
			functionHandler = (AbstractFunction)builtins.get(name);
			if (functionHandler != null) {
				// Builtins receive the raw argument forms and the caller's context, so they decide
				// what to evaluate and when.
				Vector values = tail(sexp);
				functionHandler.checkArguments(values);
				return (ExprValue)functionHandler.evaluate(values, attrs);
			} else {
				ExprValue value = context.getChild(name);
				functionHandler = value instanceof AbstractFunction ? (AbstractFunction)value : null;
				if (functionHandler == null) {
					Object[] module = findFunction(name, getModule(context.getName()));
					if (module != null) {
						functionHandler = (AbstractFunction)module[0];
						attrs = new ScopedContext((AttributeStore2)module[1]);
					}
				}
				if (functionHandler == null) {
					// Appends the argument count: (foo 1 2) looks for foo@2, and (foo) looks for
					// foo@0.
					String name1 = name + '@' + (sexp.size() - 1);
					// A head that carries module text limits the search to that module and throws
					// if the suffixed name is absent there.
					if (externalModuleName != null) {
						AttributeStore2 moduleExternal = getModule(externalModuleName);
						functionHandler = (AbstractFunction)moduleExternal.getChild(name1);
						if (functionHandler == null) {
							throw new InterpreterException("Reference to undefined function: "+externalModuleName + "::" + name1, sexp);
						}
						attrs = new ScopedContext(moduleExternal);
					} else {
						functionHandler = (AbstractFunction)context.getChild(name1);
						if (functionHandler != null) {
							attrs = new ScopedContext(getModule(context.getName()));
						} else {
							Object[] module = findFunction(name1, getModule(context.getName()));
							if (module != null) {
								functionHandler = (AbstractFunction)module[0];
								attrs = new ScopedContext((AttributeStore2)module[1]);
							} else {
								throw new InterpreterException("Reference to undefined function: "+name1, sexp);
							}
						}
					}
				}
				// User functions get their arguments evaluated left to right in the caller's
				// context, even when the body runs in another module's scope.
				Vector values = new Vector(sexp.size() - 1);
				for (int i = 1; i < sexp.size(); ++i)
					values.addElement(evalElement(sexp.elementAt(i), context));
				functionHandler.checkArguments(values);
				return (ExprValue)functionHandler.evaluate(values, attrs);
			}
		} catch (NoSuchElementException ex) {
			// firstElement raises this when the form is empty, e.g. ().
			throw new InterpreterException("Evaluation of empty sexp.", sexp);
		} catch (ClassCastException ex) {
			// Covers a head whose value is not a String, a handler of the wrong type, or a result
			// that is not an ExprValue.
			ex.printStackTrace();
			throw new InterpreterException(ex.toString(), sexp);
		} catch (InterpreterException ex) {
			exprValue = (ExprValue)sexp.firstElement();
			String name = (String)exprValue.getValue(null, context);
			// A null handler means resolution itself failed, so the error is rethrown without a
			// frame. Otherwise one frame with module, function, arity and position is added, which
			// gives one frame per call level as the exception unwinds.
			if (functionHandler == null) {
				throw ex;
			}
			// The position comes from the label's hook; when there is no label or no hook, it
			// falls back to the node's kind.
			int errorPosition = getErrorPosition(exprValue);
			if (errorPosition == -1) errorPosition = exprValue.getKind();
			ex.addStackFrame(context.getName(), name, sexp.size() - 1, errorPosition, exprValue.getLabel());
			throw ex;
		} catch (Throwable ex) {
			// Any other failure is wrapped using only its message; its type and stack are dropped.
			throw new InterpreterException(ex.getMessage(), sexp);
		}
	}

	// Searches the modules imported by the given module for a function with this name.
	private Object[] findFunction(String funcName, AttributeStore2 context) {
		// Returns {function, module} for the first match. Hashtable enumeration order is
		// unspecified, so when two listed modules define the name, which one wins is not fixed.
		// Every key must name a registered module, or getModule throws.
		Enumeration keys = context.keys.keys();
		while (keys.hasMoreElements()) {
			String name = (String)keys.nextElement();
			AttributeStore2 attrs = getModule(name);
			ExprValue value = attrs.getChild(funcName);
			AbstractFunction function = value instanceof AbstractFunction ? (AbstractFunction)value : null;
			if (function != null) {
				return new Object[] {function, attrs};
			}
		}
		return null;
	}


	// Converts a vector of sexps to a vector of their values.
	Vector evalAll(Vector sexp, ScopedContext context) throws InterpreterException {
		// Unlike evalElement, this returns resolved plain values rather than nodes. evalElement
		// turns non-ExprValue elements into nodes, so the cast holds for them too.
		Vector result = new Vector();
		for (int i = 0; i < sexp.size(); i++) {
			ExprValue value = (ExprValue)evalElement(sexp.elementAt(i), context);
			result.addElement(value.resolveValue(null, context));
		}
		return result;
	}

	/**
	 * The single-form counterpart of evalAll: evaluates the form, then resolves it to a plain
	 * value.
	 */
	public Object evalAndGet(ExprValue sexp, ScopedContext context) throws InterpreterException {
		ExprValue value = (ExprValue)evalElement(sexp, context);
		return value.resolveValue(null, context);
	}

	// Returns the vector without its first element.
	public static Vector tail(Vector vec) {
		return subVector(vec, 1);
	}

	/**
	 * Drops the first two elements, so a vector of two or fewer gives an empty vector.
	 */
	public static Vector tailFromSecond(Vector vec) {
		return subVector(vec, 2);
	}

	/**
	 * Copies into a new Vector, so changes to the result do not touch the source. A start at or
	 * past the end gives an empty vector.
	 */
	private static Vector subVector(Vector vec, int start) {
		Vector result = new Vector();
		for (int i = start; i < vec.size(); i++) {
			result.addElement(vec.elementAt(i));
		}
		return result;
	}

	// Converts a plain Java value to a sexp.
	public static ExprValue toSexp(Object obj) throws InterpreterException {
		// Every Java number width becomes a BigDecimal NUMBER node. Double goes through
		// BigDecimal.valueOf and Float through its toString, so 0.1f becomes 0.1 rather than the
		// float's exact binary expansion. A NaN or infinite value makes BigDecimal throw
		// NumberFormatException. Booleans map to the TRUE and FALSE atoms, null maps to NIL, and
		// other types are wrapped as Java objects.
		if (obj == null) return Atoms.NIL;
		else if (obj instanceof ExprValue) return (ExprValue)obj;
		else if (obj instanceof Byte) return Atoms.newNumber(BigDecimal.valueOf(((Byte)obj).intValue()));
		else if (obj instanceof Short) return Atoms.newNumber(BigDecimal.valueOf(((Short)obj).intValue()));
		else if (obj instanceof Integer) return Atoms.newNumber(BigDecimal.valueOf(((Integer)obj).intValue()));
		else if (obj instanceof Long) return Atoms.newNumber(BigDecimal.valueOf(((Long)obj).longValue()));
		else if (obj instanceof Double) return Atoms.newNumber(BigDecimal.valueOf(((Double)obj).doubleValue()));
		else if (obj instanceof Float) return Atoms.newNumber(new BigDecimal(((Float)obj).toString()));
		else if (obj instanceof BigInteger) return Atoms.newNumber(new BigDecimal((BigInteger)obj));
		else if (obj instanceof BigDecimal) return Atoms.newNumber(obj);
		else if (obj instanceof Boolean) return ((Boolean)obj).booleanValue() ? Atoms.TRUE : Atoms.FALSE;
		else if (obj instanceof String) return Atoms.newString(obj);
		else return Atoms.newJavaObject(obj);
	}

	/**
	 * Resolves each ExprValue with no path or context, keeps other elements as they are, then
	 * copies everything into an array of the same length.
	 */
	public static Object[] toObjectArray(Vector operands) throws InterpreterException {
		operands = unwrapValues(operands);

		Object[] args = new Object[operands.size()];
		operands.copyInto(args);
		return args;
	}

	private static Vector unwrapValues(Vector operands) throws InterpreterException {
		Vector result = new Vector(operands.size());
		for (int i = 0; i < operands.size(); ++i) {
			Object value = operands.elementAt(i);
			if (value instanceof ExprValue) value = ((ExprValue)value).resolveValue(null, null);
			result.addElement(value);
		}
		return result;
	}

	/**
	 * Matches only primitive Class objects, so Integer.class gives -1 while int.class gives
	 * INT_TYPE.
	 */
	private int primitiveIndex(Class clazz) {
		for (int i = 0; i < primitiveClasses.length; ++i) {
			if (clazz.equals(primitiveClasses[i])) return i;
		}
		return -1;
	}

	boolean isPrimitive(Class clazz) {
		return primitiveIndex(clazz) != -1;
	}

	/**
	 * Returns the entry equal to its argument. A non-primitive class gives index -1 and an
	 * ArrayIndexOutOfBoundsException, so check isPrimitive first.
	 */
	Class primitiveClass(Class primitive) {
		int index = primitiveIndex(primitive);
		return primitiveClasses[index];
	}

	boolean matchesPrimitive(Object obj, Class primitive) {
		int index = primitiveIndex(primitive);
		// Any BigDecimal matches every numeric primitive from byte through float, whatever its
		// magnitude, because range is not checked here.
		if ((index >= BYTE_TYPE) && (index <= FLOAT_TYPE) && (obj instanceof BigDecimal)) return true;
		if (index == BOOLEAN_TYPE && obj instanceof Boolean) return true;
		if (index == CHAR_TYPE && obj instanceof String) return true;
		return false;
	}

	/**
	 * The cases have no break, so when a case's type test fails, control falls into the next case.
	 * BigDecimal narrowing follows BigDecimal's own conversions; for example, 300 coerced to byte
	 * gives 44. An empty String for char throws from charAt(0), and a non-primitive class matches
	 * no case and yields null.
	 */
	final Object coerceToPrimitive(Object obj, Class primitive) {
		switch (primitiveIndex(primitive)) {
		case BYTE_TYPE:
			if (obj instanceof BigDecimal) return new Byte(((BigDecimal)obj).byteValue());
		case SHORT_TYPE:
			if (obj instanceof BigDecimal) return new Short(((BigDecimal)obj).shortValue());
		case INT_TYPE:
			if (obj instanceof BigDecimal) return new Integer(((BigDecimal)obj).intValue());
		case LONG_TYPE:
			if (obj instanceof BigDecimal) return new Long(((BigDecimal)obj).longValue());
		case DOUBLE_TYPE:
			if (obj instanceof BigDecimal) return new Double(((BigDecimal)obj).doubleValue());
		case FLOAT_TYPE:
			if (obj instanceof BigDecimal) return new Float(((BigDecimal)obj).floatValue());
		case BOOLEAN_TYPE:
			if (obj instanceof Boolean) return obj;
		case CHAR_TYPE:
			if (obj instanceof String) return new Character(((String)obj).charAt(0));
		}
		return null;
	}

	/**
	 * Evaluates elements from start onward and resolves nested vectors from index 0. An element
	 * that is neither an ExprValue nor a Vector makes it return the original vector unchanged,
	 * dropping any partial result. An empty input is returned as it is.
	 */
	final Vector resolveVector(Vector expr, int start) throws InterpreterException {
		int size = expr.size();
		if (expr.size() == 0) return expr;
		Vector result = new Vector();
		for (int i = start; i < size; ++i) {
			Object elem = expr.elementAt(i);
			Object value;
			if (elem instanceof ExprValue) {
				value = evalNode((ExprValue)elem);
				if (value instanceof Vector)
					value = resolveVector((Vector)value, 0);
			} else {
					if (elem instanceof Vector)
					value = resolveVector((Vector)elem, 0);
					else
					return expr;
			}
			result.addElement(value);
		}
		return result;
	}

	public final Object evalNode(ExprValue expr) throws InterpreterException {
		return expr.resolveValue(null, null);
	}

	/**
	 * Returns -1 when the node has no label or no hook is registered for that label; otherwise the
	 * hook maps the node's flags to a line.
	 */
	private int getErrorPosition(ExprValue expr) {
		String label = expr.getLabel();
		if (label == null) {
			return -1;
		}
		LineInfoProvider provider = (LineInfoProvider)hooks.get(label);
		if (provider == null) {
			return -1;
		}
		return provider.findLine(expr.flags);
	}

	/**
	 * Loads the core module from firmware-base.lisp and the test module from test.lisp, both
	 * relative to the working directory, then calls test with no arguments, which resolves to test
	 * or test@0. Called from here, the signer check compares this class with itself and passes.
	 * Failures are printed, not rethrown.
	 */
	public static void runTestScript(String[] args) {
		LispInterpreter interpreter = LispInterpreter.getInstance();

		ScopedContext module;
		try {
			interpreter.loadModule("core", new FileInputStream("firmware-base.lisp"));
			module = interpreter.loadModule("test", new FileInputStream("test.lisp"));
			interpreter.callFunction("test", new Vector(), module);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * The map is unmodifiable, so put or remove throws UnsupportedOperationException.
	 */
	public static Map getBuiltins() {
		return builtins;
	}

	/**
	 * True while at least one evaluate call is running. callFunction goes straight to evalList and
	 * is not counted.
	 */
	public boolean isEvaluating() {
		return evalDepth > 0;
	}

	/**
	 * Sets the counter to zero however many evaluate calls are still on the stack; each of those
	 * still decrements it when it returns.
	 */
	public void resetDepth() {
		evalDepth = 0;
	}

}
