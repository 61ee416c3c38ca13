package com.melrinia.ui;

/**
 * Задает порядок получения значения в фоновом потоке.
 */
public abstract class BackgroundValue {

    private Object value;
    private Thread workerThread;
    ThreadHolder threadHolder;

    protected synchronized Object currentValue() {
        return value;
    }

    final synchronized void setValue(Object value) {
        this.value = value;
    }

    /**
     * Вычисляет значение, которое можно будет затем прочитать методом {@link #getValue()}.
     *
     * @return вычисленное значение
     */
    public abstract Object compute();

    /**
     * Выполняется после завершения работы фонового потока.
     */
    public void onCompleted() {
    }

    /**
     * Прерывает работу фонового потока.
     */
    public void cancel() {
        // Interrupts the worker and forgets it, so that getValue stops waiting and returns the
        // current value.
        Thread thread = threadHolder.getThread();
        if (thread != null) {
            thread.interrupt();
        }
        threadHolder.clearThread();
    }

    /**
     * Дожидается завершения работы фонового потока, после чего
     * возвращает вычисленное значение.
     *
     * @return вычисленное значение
     */
    public Object getValue() {
        // Joins the worker thread and loops until the holder no longer reports a thread, then
        // returns whatever value is stored at that point.
        for (;;) {
            Thread otherThread = threadHolder.getThread();
            if (otherThread == null) {
                return currentValue();
            }
            try {
                otherThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * The worker thread starts as soon as the object is constructed, so compute() may run before
     * the subclass constructor has finished.
     */
    public BackgroundValue() {
        CallbackRunner callback = new CallbackRunner(this);
        ThreadStarter starter = new ThreadStarter(this, callback);
        Thread thread = new Thread(starter);
        threadHolder = new ThreadHolder(thread);
        thread.start();
    }

}
