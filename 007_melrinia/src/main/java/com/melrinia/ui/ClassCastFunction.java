package com.melrinia.ui;

import java.util.Vector;

/**
 * Представляет первый аргумент, разрешённый в контексте, как объект указанного класса через прокси.
 */
final class ClassCastFunction extends AbstractFunction
{
    final Class targetClass;

    ClassCastFunction(String name, Class targetClass)
    {
        super(name);
        this.targetClass=targetClass;
    }

    protected Object invoke(Vector args,EvalContext context)
        throws FunctionException
    {
        Object target,proxy;

        // Only the first argument is used; an empty args vector throws
        // ArrayIndexOutOfBoundsException.
        target=ContextHandle.resolve(args.get(0),context);
        proxy=InterfaceProxy.create(targetClass,target);
        return proxy;
    }
}
