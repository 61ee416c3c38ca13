/*
 * A checked exception that also keeps a log of call locations. addLocation adds a CallLocation
 * unless it equals the last one logged. toString appends each location as a "\tat" line after the
 * usual message. printStackTrace writes through a CharacterCountingPrintStream and then flushes
 * it. toRuntimeException wraps this exception for unchecked throwing.
 */
package com.melrinia.ui;

import java.io.PrintStream;
import java.util.Vector;

public class FunctionException extends Exception{
    /** Накопленный лог функций, помотавших выполняться и возбудивших это исключение */
    private Vector locations = new Vector();

    public FunctionException(String message){
        super(message);
    }

    public FunctionException(String message, Throwable cause){
        super(message, cause);
    }

public RuntimeException toRuntimeException() {
    // This exception is passed as both constructor arguments of FunctionRuntimeException.
    return new FunctionRuntimeException(this, this);
  }

	/** Добавляет данные о местоположении в выполняемом методе */
	public void addLocation(String className, int lineNo, String methodName) {
		CallLocation location = new CallLocation(className, lineNo, methodName);

		// Only the last entry is compared, so the sequence A, B, A keeps all three locations.
		if(locations.size() > 0 && ((CallLocation)locations.lastElement()).equals(location))
			return; // Ignore locations repeated one after another

		locations.addElement(location);
	}

    @Override
    public void printStackTrace(PrintStream printstream) {
        CharacterCountingPrintStream charactercountingprintstream = new CharacterCountingPrintStream(printstream);

		// Throwable.printStackTrace prints this object's toString first, so the location log
		// appears in the printed trace.
		super.printStackTrace(charactercountingprintstream);

		charactercountingprintstream.flush();
	}

    @Override
	public String toString() {
        StringBuffer string = new StringBuffer();

        string.append(super.toString());
        int j = locations.size();
        for(int i = 0; i < j; ++i) {
            CallLocation location = (CallLocation)locations.elementAt(i);
			string.append("\n").append("\tat ").append(location.toString());
        }
	return string.toString();
}

}
