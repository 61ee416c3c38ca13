package com.melrinia.ui;

/**
 * Wraps a deferred call of a static method by name so it can run on any executor or thread.
 */
final class StaticCallTask implements Runnable {
    // имя статического метода для вызова
    final String methodName;
    // список параметров метода
    final Object[] args;
    
    /**
     * @param methodName имя статического метода для вызова
     */ 
    StaticCallTask(String methodName, Object[] args) {
        this.methodName = methodName;
        this.args = args;    
    }
    
    /**
     * Вызвать статический метод на исполнение
     */
    public void run() {
        // The arguments array is stored as given, so changes made by the caller before run are
        // seen by the call.
        try {
            AppContext2.invokeCallback(methodName, args);
        } catch (PrintException e) {
            e.printStackTrace();
        }
    }
}
