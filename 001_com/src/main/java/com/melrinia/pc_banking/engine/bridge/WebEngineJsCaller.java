/*
 * Calls functions exported by a JavaScript module loaded in a JavaFX WebEngine and returns their
 * string results to Java callers on any thread. Each call resolves the module with require on the
 * FX application thread. Callers on other threads post the work with Platform.runLater and block
 * on a one-shot latch until a shared AtomicReference holds either the result or an exception.
 * Asynchronous functions get two extra callback arguments, both the same ThenOrCatchFunction,
 * which fill that reference and release the latch when the JavaScript side finishes. Asynchronous
 * calls made from the FX thread itself are rejected, since waiting on the latch there would block
 * the thread that runs the script.
 */
package com.melrinia.pc_banking.engine.bridge;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Вызов функций JavaScript.
 */
public class WebEngineJsCaller implements IJsCaller {

    /**
     * Module name passed to require; the require script is evaluated again on every call.
     */
    private final String requireModule;
    private final WebEngine webEngine;

    public WebEngineJsCaller(String requireModule, WebEngine webEngine) {
        this.requireModule = requireModule;
        this.webEngine = webEngine;
    }

    /**
     * Вызов синхронной JavaScript функции.
     *
     * @param functionName - имя функции.
     * @param args аргументы функции.
     * @return результат работы.
     * @throws Exception если произошла ошибка.
     */
    @Override
    public String callJsFunction(String functionName, Object... args) throws Exception {
        // WebEngine must be used on the FX application thread, so a call already there runs
        // directly, while any other thread hands the work over and waits.
        if (Platform.isFxApplicationThread()) {
            return invokeSyncNow(functionName, args);
        } else {
            return invokeSyncLater(functionName, args);
        }
    }

    /**
     * Вызов асинхронной JavaScript функции.
     *
     * @param functionName - имя функции.
     * @param args аргументы функции.
     * @return результат работы.
     * @throws Exception если произошла ошибка.
     */
    @Override
    public String callAsyncJsFunction(String functionName, Object... args) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return invokeAsyncNow(functionName, args);
        } else {
            return invokeAsyncLater(functionName, args);
        }
    }

    /**
     * Синхронный вызов JS функции.
     */
    private String invokeSyncNow(String functionName, Object... args) throws Exception {

        // Evaluates require('module') and calls the named function on the returned object with the
        // arguments unchanged. The module name is concatenated into the script text, so it must
        // not contain a single quote.
        Object ret = ((JSObject) webEngine.executeScript("require('" + requireModule + "')")).call(functionName, args);
        // A null result is passed through as null without the type check.
        if (ret == null) {
            return null;
        }
        // Only strings may cross the bridge; any other result type raises IllegalStateException
        // naming the received class.
        if (!(ret instanceof String)) {
            throw new IllegalStateException("\u0414\u043e\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0441\u0442\u0440\u043e\u043a\u043e\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043c\u0435\u0436\u0434\u0443 java \u0438 javascript. \u041f\u043e\u043b\u0443\u0447\u0435\u043d \u0442\u0438\u043f "
                    + ret.getClass());
        } else {
            return (String) ret;
        }
    }

    /**
     * Отложенный вызов JS функции (вызов в будущем).
     */
    private String invokeSyncLater(String functionName, Object... args) throws Exception {

        // Holds either the String result or the Exception thrown on the FX thread; the latch count
        // of one means a single completion releases the caller.
        AtomicReference<Object> resultBox = new AtomicReference<>(null);
        CountDownLatch waiter = new CountDownLatch(1);

        Platform.runLater(() -> {
            try {
                Object res = invokeSyncNow(functionName, args);
                resultBox.set(res);
            } catch (Exception e) {
                resultBox.set(e);
            } finally {
                // Counting down in finally releases the waiting thread on both success and
                // failure.
                waiter.countDown();
            }
        });

        // Waits with no timeout until the FX thread has run the task; an interrupt propagates to
        // the caller as InterruptedException.
        waiter.await();
        // An exception stored by the task is rethrown in the calling thread, so callers see the
        // same failure they would get on the FX thread.
        if (resultBox.get() instanceof Exception) {
            throw (Exception) resultBox.get();
        }
        return (String) resultBox.get();
    }

    /**
     * Асинхронный вызов из основного потока приложения не допускается, всегда выбрасывает исключение.
     */
    private String invokeAsyncNow(String functionName, Object... args) throws Exception {

        // Joins the arguments' toString values for the exception message, e.g. arguments "a" and 5
        // become "a, 5".
        String collect = Arrays.stream(args).map(Object::toString)
                .collect(Collectors.joining(", "));
        throw new IllegalStateException("\u0412\u044b\u0437\u043e\u0432 \u0430\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u043d\u043e\u0439 javascript \u0444\u0443\u043d\u043a\u0446\u0438\u0438 '"
                + functionName + "(" + collect + ") \u0438\u0437 \u043e\u0441\u043d\u043e\u0432\u043d\u043e\u0433\u043e \u043f\u043e\u0442\u043e\u043a\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435 \u0434\u043e\u043f\u0443\u0441\u043a\u0430\u0435\u0442\u0441\u044f");
    }

    /**
     * Отложенный вызов JS функции (вызов в будущем).
     *
     * @see #invokeSyncLater(java.lang.String, java.lang.Object...)
     */
    private String invokeAsyncLater(String functionName, Object... args) throws Exception {

        AtomicReference<Object> resultBox = new AtomicReference<>(null);
        CountDownLatch waiter = new CountDownLatch(1);
        // One object serves as both the then and the catch handler; whichever path the JavaScript
        // takes fills resultBox and releases the latch.
        ThenOrCatchFunction cbFunction = new ThenOrCatchFunction(waiter, resultBox);

        Platform.runLater(() -> {
            try {
                // The callbacks are appended after the caller's arguments: args (x, y) are sent as
                // (x, y, cb, cb), so the JavaScript function must take its then and catch handlers
                // as its last two parameters.
                Object[] argsWithCallbacks = new Object[args.length + 2];
                System.arraycopy(args, 0, argsWithCallbacks, 0, args.length);
                argsWithCallbacks[args.length] = cbFunction;
                argsWithCallbacks[args.length + 1] = cbFunction;
                // The direct return value is ignored; the result arrives later through the
                // callback.
                invokeSyncNow(functionName, argsWithCallbacks);

            } catch (Exception e) {
                // Only a failure while starting the call counts down here; on success the latch is
                // released solely by the callback.
                resultBox.set(e);
                waiter.countDown();
            }
        });

        waiter.await();

        if (resultBox.get() instanceof Exception) {
            throw (Exception) resultBox.get();
        }
        // The callback value is cast to String, so the JavaScript side must deliver a string or
        // null.
        return (String) resultBox.get();
    }

    /**
     * Обработчик функций then & catch. Сохраняет результат выполнения функции и отпускает ожидание потока исполнения.
     */
    public static class ThenOrCatchFunction implements Consumer<Object> {

        private final CountDownLatch waiter;
        private final AtomicReference<Object> resultBox;

        public ThenOrCatchFunction(CountDownLatch waiter, AtomicReference<Object> resultBox) {
            this.waiter = waiter;
            this.resultBox = resultBox;
        }

        @Override
        public void accept(Object o) {
            // Then path: stores whatever value JavaScript passed and releases the waiting caller.
            resultBox.set(o);
            waiter.countDown();
        }

        /**
         * Catch path: wraps the JavaScript error text in a JSException, which invokeAsyncLater
         * rethrows to the caller. It is public so JavaScript can call it as a method of the passed
         * object.
         */
        public void throwException(String e) {
            resultBox.set(new JSException(e));
            waiter.countDown();
        }
    }
}
