/*
 * Implements the module form: it creates a ModuleDefinition named by the first argument, evaluates
 * the remaining forms in it, and registers and caches it through ContextHandle. The core module is
 * built on the root context and every other module is built on core, so core must be loaded first.
 * Imports of modules that are not yet loaded are deferred rather than failing.
 */
package com.melrinia.ui;

import java.util.Vector;

final class ModuleFunction extends AbstractFunction {

    public ModuleFunction() {
        super("module");
    }

    @Override
    public void checkArgs(Vector params) throws FunctionException {
        if (params.size() < 1) throw new FunctionException("Too few arguments to module.");
    }

    @Override
    public Object invoke(Vector params, EvalContext context) throws FunctionException {

        String name;
        Object ob = params.elementAt(0);
        if (ob instanceof String) {
            // String names are interned, matching the intern applied to import names below.
            name = ((String) ob).intern();
        } else if (ob instanceof Symbol) {
            name = ((Symbol) ob).getName();
        } else {
            throw new FunctionException("Illegal type for module name");
        }

        EvalContext moduleRootContext = ContextHandle.getRootContext(context);
        ModuleDefinition module;
        if ("core".equals(name)) { //core must be root
            module = new ModuleDefinition(name, moduleRootContext);
        } else {
            ModuleDefinition coreModule = ContextHandle.findModule("core", context);
            if (coreModule == null) {
                throw new RuntimeException("Module core not found!");
            }
            module = new ModuleDefinition(name, coreModule);
        }

        module.setOwner(context.getOwner());
        ContextHandle.registerModule(module, context);

        for (int i = 1; i < params.size(); i++) {
            // Each remaining argument must be a Vector. A two-element form headed by import-module
            // imports the named module, and every other form is evaluated inside the new module.
            Vector v = (Vector) params.elementAt(i);
            if (v.size() == 2) {
                Object fName = v.firstElement();
                if (fName instanceof Symbol && ((Symbol)fName).getName().equals("import-module")) {
                    String parent = ((String) v.elementAt(1)).intern();
                    ModuleDefinition parentModule = ContextHandle.findModule(parent, context);
                    if (parentModule != null) {
                        module.importModule(parentModule);
                    } else {
                        //Если parent не загружен, откладываем импорт
                        ContextHandle.deferModuleImport(parent, module);
                    }
                    continue;
                }
            }
            ContextHandle.evaluateInModule(params.elementAt(i), module);
        }

        // Патчим модуль import-common, если он загрузился
        if ("import-common".equals(name)) {
            try {
                String patch = "(setf DEF-CONTENT-getNumKeys DEF-CONTENT-getLegacyNumKeys)\n";

                ContextHandle.getInterpreter().evaluate(patch, module);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Вначале кладем модуль в кэш
        if (!"core".equals(name)) {
            ContextHandle.cacheModule(module);
            // Core is never cached. Other modules are cached, and outside an active request they
            // are also registered with ScriptModules.
            if (!RequestContext.isActive()) {
                //Если не в реквесте
                ScriptModules.registerJavaModule(module);
            }
        }

        return null;
    }
}
