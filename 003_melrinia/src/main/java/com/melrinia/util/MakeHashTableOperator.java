package com.melrinia.util;

import java.util.Hashtable;
import java.util.Vector;

/** (make-hash-table): a new empty table for gethash, setf, remhash and clrhash. */
public class MakeHashTableOperator extends AbstractFunction {
    @Override
    public Object evaluate(LispInterpreter interpreter, Vector args, ScopedContext context)
            throws InterpreterException {
        return Atoms.newJavaObject(new Hashtable());
    }

    @Override
    public int argumentCount() {
        return 0;
    }
}
