/*
 * Evaluates a module form: the first part names a new module, which is registered with the
 * interpreter before its body runs. Each later part is either an import-module or extend-module
 * clause, or an expression evaluated with the module as its context. Every module except "core"
 * has "core" added through addKey.
 */
package com.melrinia.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ModuleOperator extends AbstractFunction {

	public Object evaluate(LispInterpreter interpreter, Vector parts, ScopedContext ctx) throws InterpreterException {
		String name = (String) ((ExprValue) parts.elementAt(0)).getValue(null, ctx);
		AttributeStore2 module = new AttributeStore2(name);
		interpreter.registerModule(module);
		if (!module.getName().equals("core")) {
			module.addKey("core");
		}
		for (int i = 1; i < parts.size(); i++) {
			Vector element = (Vector) ((ExprValue) parts.elementAt(i)).resolveValue(null, ctx);
			// Only two-element parts are checked for the clause words. Any other part, including a
			// two-element one with another head, falls through to evaluation in the module.
			if (element.size() == 2) {
				String imp = (String) ((ExprValue) element.firstElement()).resolveValue(null, ctx);
				if (imp.equals("import-module")) {
					module.addKey((String) ((ExprValue) element.elementAt(1)).resolveValue(null, ctx));
					continue;
				} else if (imp.equals("extend-module")) {

					// Copies the named module's values into this one and then adds each key from
					// its keys table.
					AttributeStore2 extensible = interpreter
							.getModule((String) ((ExprValue) element.elementAt(1)).resolveValue(null, ctx));
					Hashtable map = extensible.copyValues();
					for (Enumeration e = map.keys(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						module.put(key, map.get(key));
					}
					for (Enumeration e2 = extensible.keys.keys(); e2.hasMoreElements();)
						module.addKey((String) e2.nextElement());

					continue;
				}
			}
			// Functions produced by the body are tagged with this module's name.
			ExprValue val = (ExprValue) interpreter.evalElement(parts.elementAt(i), module);
			if (val instanceof AbstractFunction)
				((AbstractFunction) val).moduleName = name;
		}
		return Atoms.newModule(module.getName(), module);

	}

	@Override
	public void checkArguments(Vector vec) throws InterpreterException {
		// Only the name part is required; a form with nothing after it yields a module whose only
		// addition is the core key.
		if (vec.size() < 1)
			throw new InterpreterException("Too few arguments to setq.", vec);
	}
}
