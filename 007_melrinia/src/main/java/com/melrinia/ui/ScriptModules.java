/*
 * Hosts a Rhino JavaScript runtime shared by the whole program. A lazily built root scope holds
 * the standard objects, a prelude of print and error helpers, and the native importModule and
 * resetModules functions, and a shared scope inherits from it. Each loaded script is evaluated in
 * its own module object whose prototype is the shared scope and whose parent chain reaches
 * legacyModules, where every registered module is visible. Script and Java modules are kept in
 * moduleCache and can be called from Java through callModuleFunction. Loading the module named
 * core completes and seals the shared scopes.
 */
package com.melrinia.ui;

import com.melrinia.util.AttributeStore2;
import com.melrinia.util.LispInterpreter;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Member;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ScriptModules {
    /**
     * Substituted for a null or blank module name; scripts loaded under it are evaluated but never
     * registered.
     */
    private static final String UNKNOWN_SOURCE = "<unknown>";
    private static final String BUILTIN_SOURCE = "<builtin>";

    /*
     *     Встроенные функции, которые выполняются в корневой
     * области видимости при инициализации
     */
    private static final String PRELUDE_SCRIPT = "var System = java.lang.System;\n" +
            "function print(str, newline) {\n" +
            "if (typeof str == 'undefined') str = 'undefined'; " +
            "else if (str == null) str = 'null';\n" +
            "if (newline) System.out.println(str); " +
            "else System.out.print(str)}\n" +
            "function println(str) {print(str, true)}\n" +
            "function getErrorMessage(e) {\n" +
            "if (e instanceof java.lang.Throwable) return e.getMessage();\n" +
            "else if (e.javaException != null) return e.javaException.getMessage();\n" +
            "else if (e.message != null) return e.message; else return e;}\n" +
            "function printStackTrace(e) {\n" +
            "if (e == undefined);\n" +
            "else if (e instanceof java.lang.Throwable) e.printStackTrace();\n" +
            "else if (e.rhinoException != null) e.rhinoException.printStackTrace();\n" +
            "else if (e.javaException != null) {\n" +
            "System.err.println(e+' ('+e.fileName+'#'+e.lineNumber+')');\n" +
            "e.javaException.printStackTrace()}\n" +
            "else System.err.println(e+' ('+e.fileName+'#'+e.lineNumber+')')}";

    /**
     * Holds the standard objects, the prelude and the native functions, and is the prototype of
     * both sharedScope and legacyModules.
     */
    private static Scriptable rootScope;
    /**
     * Doubles as the initialization flag, since ensureInitialized treats null as not yet built. It
     * is also the prototype of every loaded module object.
     */
    private static Scriptable sharedScope;

    /**
     * Sits on every module's parent chain and holds each registered module as a property, so
     * scripts can reference other modules by name.
     */
    static Scriptable legacyModules;

    /**
     * Keyed by the underscored module name; registering the same name again replaces the entry.
     */
    static Map moduleCache;
    static Set loadedNames;

    static {
        // ScriptGlobal is installed only when no global factory was set. isStarted and flush cast
        // the global factory to ScriptGlobal, so a different factory installed earlier makes them
        // throw ClassCastException.
        if (!ContextFactory.hasExplicitGlobal())
            ContextFactory.initGlobal(new ScriptGlobal());
        moduleCache = new Hashtable();
        loadedNames = new HashSet();
    }

    public static boolean isStarted() {
        return ((ScriptGlobal) ContextFactory.getGlobal()).isStarted();
    }

    /**
     * Flushes the global factory, records every currently cached module name in loadedNames, and
     * then flushes the ContextHandle singleton; moduleCache itself is left intact.
     */
    public static void flush() {
        ((ScriptGlobal) ContextFactory.getGlobal()).flush();
        Iterator iter = moduleCache.keySet().iterator();
        while (iter.hasNext())
            loadedNames.add(iter.next());
        ContextHandle.getInstance().flush();
    }

    /**
     * Evaluates the bundled resource jscl.res directly in the root scope, building the scopes
     * first if needed. An IOException is rethrown unchecked, carrying only its message.
     */
    public static void loadCoreResource() {
        final Context context = Context.enter();
        Reader reader = null;
        try {
            ensureInitialized(context);
            reader = new InputStreamReader(new ResourceStream(
                    ScriptModules.class.getResourceAsStream("jscl.res")));
            context.evaluateReader(rootScope, reader, "<jscl>", 1, null);
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        finally {
            // The context is exited before the reader is closed, and close errors are ignored so
            // they cannot replace an evaluation error.
            Context.exit();
            if (reader != null) try { reader.close(); }
                                catch (Exception e) {/* ошибка закрытия игнорируется */}
        }
    }

    /**
     * The unsynchronized check is a fast path; initialize checks again under the class lock, so
     * concurrent first calls build the scopes only once.
     */
    private static Scriptable ensureInitialized(final Context context) {
        if (sharedScope == null) initialize(context);
        return sharedScope;
    }

    private static synchronized void initialize(final Context context) {
        if (sharedScope == null) {
            // Passing true seals the standard objects, so scripts cannot redefine them.
            rootScope = context.initStandardObjects(null, true);

            // The prelude runs first, so its helpers live in the root scope and every module
            // reaches them through prototype lookup.
            context.evaluateString(rootScope, PRELUDE_SCRIPT,
                    BUILTIN_SOURCE, 1, null);

            // Binds the first declared method of each helper class as a global function in the
            // root scope.
            defineFunction(rootScope, "importModule",
                    ImportModuleFunctions.class.getDeclaredMethods()[0]);
            defineFunction(rootScope, "resetModules",
                    ResetModulesFunctions.class.getDeclaredMethods()[0]);

            // Both new scopes inherit from the root through their prototype and have no parent, so
            // names not found in them fall through to the root's globals.
            final Scriptable localSharedScope = context.newObject(rootScope);
            localSharedScope.setPrototype(rootScope);
            localSharedScope.setParentScope(null);

            legacyModules = context.newObject(rootScope);
            legacyModules.setPrototype(rootScope);
            legacyModules.setParentScope(null);

            // Assigned only after legacyModules is built, so a non-null sharedScope implies both
            // scopes exist; $legacyModules then exposes that object to scripts.
            sharedScope = localSharedScope;
            sharedScope.put("$legacyModules", sharedScope, legacyModules);
        }
    }

    private static void defineFunction(final Scriptable scope, final String name,
                                       Member member) {
        try {
            scope.put(name, scope, new FunctionObject(name, member, scope));
        }
        catch (SecurityException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Stores the module in moduleCache and as a property of legacyModules under the same converted
     * name, so Java lookups and script references agree.
     */
    private static void registerModule(final String name, final Scriptable module) {
            final String jsName = JsNames.dashesToUnderscores(name);
            moduleCache.put(jsName, module);
            ScriptableObject.putProperty(legacyModules, jsName, module);
    }

    /**
     * Returns null when nothing is registered under the converted name.
     */
    static Scriptable findModule(final String name) {
        final String jsName = JsNames.dashesToUnderscores(name);
        return (Scriptable) moduleCache.get(jsName);
    }

    /**
     * Reports false for Java-backed modules, so only modules loaded from script count.
     */
    public static boolean hasModule(final String name) {
        final Scriptable module = findModule(name);
        return module != null && !(module instanceof JavaModule);
    }

    public static Scriptable loadModule(final String name,
                                        final InputStream stream) throws Exception {
        // Defaults to Cp1251 when no charset is given.
        return loadModule(name, stream, "Cp1251");
    }

    public static Scriptable loadModule(final String name,
                                        final InputStream stream,
                                        final String charset)
            throws Exception {
        return loadModule(name, new InputStreamReader(stream, charset));
    }

    private static Scriptable loadModule(final String name, final Reader reader)
            throws Exception {
        String moduleName = name;
        if (moduleName == null || name.trim().length() == 0)
            moduleName = UNKNOWN_SOURCE;
        final Context context = Context.enter();
        try {
            final Scriptable sharedScope = ensureInitialized(context);

            // The core script is evaluated straight into the shared scope, so its definitions
            // become globals for every later module. String is then defined as java.lang.String in
            // the root, and both scopes are sealed, after which Rhino rejects further writes to
            // them.
            if ("core".equals(moduleName)) {
                context.evaluateReader(sharedScope, reader,
                        moduleName, 1, null);
                context.evaluateString(rootScope, "var String = java.lang.String;",
                        BUILTIN_SOURCE, 1, null);
                ((ScriptableObject) rootScope).sealObject();
                ((ScriptableObject) sharedScope).sealObject();
                return sharedScope;
            }

            // Each module gets a fresh ModuleScope parent whose own parent is legacyModules. A
            // name is first looked up on the module, then through sharedScope and the root, and
            // then along this parent chain, which reaches the other registered modules.
            final Scriptable global = new ModuleScope();
            global.setParentScope(legacyModules);

            final Scriptable module = context.newObject(sharedScope);
            module.setPrototype(sharedScope);
            module.setParentScope(global);

            // Top-level var and function declarations land on the module object, which is what
            // gets registered and returned.
            context.evaluateReader(module, reader, moduleName, 1, null);
            // Anonymous scripts stop here: they are returned but neither cached nor registered
            // with the interpreter.
            if (!moduleName.equals(UNKNOWN_SOURCE)) {
                registerModule(moduleName, module);
                LispInterpreter interpreter = LispInterpreter.getInstance();
                AttributeStore2 previousModule = interpreter.findModule(moduleName);
                // An existing interpreter module of another type is kept; only a missing or
                // PropertyLookupMap entry is replaced.
                if (previousModule == null || previousModule instanceof PropertyLookupMap)
                    interpreter.registerModule(
                            new PropertyLookupMap(moduleName, module));
            }
            return module;
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Wraps an AttributeStore2 as a JavaModule bound to the shared scope and registers it under
     * its own name. hasModule still reports false for it.
     */
    public static void registerJavaModule(
            final AttributeStore2 module) {
        final Context context = Context.enter();
        try {
            final JavaModule jsModule = new JavaModule(module,
                    ensureInitialized(context));
            registerModule(module.getName(), jsModule);
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Uses the function's parent scope as the scope and the function itself as this, and converts
     * the result with JsNames.toPlainValue.
     */
    public static Object callFunction(final Function function,
                                      final Object[] arguments) {
        final Context context = Context.enter();
        try {
            return JsNames.toPlainValue(function.call(context,
                    function.getParentScope(), function, arguments));
        }
        finally {
            Context.exit();
        }
    }

    /*
     *     Аргументы преобразуются в JS-значения на месте,
     * в переданном массиве.
     */
    public static Object callModuleFunction(final String moduleName,
                                            final String functionName,
                                            final Object[] arguments)
            throws Exception {
        final Scriptable module = findModule(moduleName);
        if (module == null)
            throw new Exception("Module not found: " + moduleName);
        // The name is converted by JsNames.toSafeName before lookup. A missing property or a
        // non-callable value raises the Function not found exception, which reports the converted
        // name.
        final String jsFunctionName = JsNames.toSafeName(functionName);
        final Object function = module.get(jsFunctionName, module);
        if (function instanceof Callable) {
            final Context context = Context.enter();
            try {
                final Object[] jsArguments;
                // Null arguments become an empty array.
                if (arguments == null)
                    jsArguments = new Object[0];
                else {
                    jsArguments = arguments;
                    for (int i = 0; i < jsArguments.length; i++) {
                        jsArguments[i] = Context.javaToJS(
                                jsArguments[i], module);
                    }
                }
                // The module serves both as the scope and as this for the call.
                return JsNames.toPlainValue(
                        ((Callable) function).call(
                                context, module, module, jsArguments));
            }
            finally {
                Context.exit();
            }
        } else {
            throw new Exception("Function not found: " + moduleName +
                    "." + jsFunctionName);
        }
    }

    /*
     *     Истина, если каждый сертификат первого источника
     * есть среди сертификатов второго.
     */
    private static boolean sameCodeSource(final CodeSource codeSource1,
                                          final CodeSource codeSource2) {
        // Two absent code sources count as matching, and exactly one absent does not. The
        // certificate arrays follow the same rule, and an empty first array matches any non-null
        // second one because no certificate can be missing.
        if (codeSource1 == null && codeSource2 == null)
            return true;
        if (codeSource1 != null && codeSource2 != null) {
            final Certificate[] certs1 = codeSource1.getCertificates();
            final Certificate[] certs2 = codeSource2.getCertificates();
            if (certs1 == null && certs2 == null)
                return true;
            if (certs1 != null && certs2 != null) {
                boolean result = true;
                // For certs1 = [A, B] and certs2 = [B, C, A] each lookup succeeds, giving true;
                // for certs1 = [A, D] the loop stops at D and the method returns false.
                for (int i = 0; i < certs1.length; i++) {
                    boolean foundCert = false;
                    for (int k = 0; k < certs2.length; k++) {
                        if (certs1[i].equals(certs2[k])) {
                            foundCert = true;
                            break;
                        }
                    }
                    if (!foundCert) {
                        result = false;
                        break;
                    }
                }
                return result;
            }
            return false;
        }
        return false;
    }
}
