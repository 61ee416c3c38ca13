package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.NamedThreadFactory;
import com.melrinia.pc_banking.engine.OfflineUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

import netscape.javascript.JSObject;

/**
 * Wraps a @Bridge object for the page: the page calls call(name, args, callback), the
 * @BridgeMethod runs on the bridge's pool (or the JavaFX thread) and the callback gets
 * resolve(result) or reject(message) on the JavaFX thread.
 */
public final class BridgeCreator {
    private static final List<ExecutorService> POOLS = new CopyOnWriteArrayList<>();

    private BridgeCreator() {
    }

    public static BridgeObject create(Object bridge) {
        Bridge annotation = bridge.getClass().getAnnotation(Bridge.class);
        if (annotation == null) {
            throw new IllegalArgumentException("Класс не помечен @Bridge: " + bridge.getClass().getName());
        }
        String name = bridge.getClass().getSimpleName();
        ExecutorService pool = Executors.newFixedThreadPool(annotation.threadsCount(), new NamedThreadFactory(name, Executors.defaultThreadFactory()));
        POOLS.add(pool);
        return new BridgeObject(bridge, pool);
    }

    public static void shutdown() {
        for (ExecutorService pool : POOLS) {
            pool.shutdownNow();
        }
        POOLS.clear();
    }

    public static final class BridgeObject {
        private final Object bridge;
        private final ExecutorService pool;

        BridgeObject(Object bridge, ExecutorService pool) {
            this.bridge = bridge;
            this.pool = pool;
        }

        /**
         * Entry for the page: args is a JS array, callback an object with resolve and reject.
         */
        public void call(String name, JSObject args, JSObject callback) {
            int length = ((Number) args.getMember("length")).intValue();
            Object[] values = new Object[length];
            for (int i = 0; i < length; i++) {
                values[i] = args.getSlot(i);
            }
            Method method = find(name, length);
            Runnable task = () -> {
                try {
                    Object result = invoke(method, values);
                    Platform.runLater(() -> callback.call("resolve", result));
                } catch (Throwable e) {
                    Platform.runLater(() -> callback.call("reject", String.valueOf(e.getMessage())));
                }
            };
            if (method.getAnnotation(BridgeMethod.class).platformThread()) {
                Platform.runLater(task);
            } else {
                pool.execute(task);
            }
        }

        private Method find(String name, int count) {
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == count && m.isAnnotationPresent(BridgeMethod.class)) {
                    return m;
                }
            }
            throw new IllegalArgumentException("Нет метода моста " + bridge.getClass().getSimpleName() + "." + name);
        }

        private Object invoke(Method method, Object[] args) throws Exception {
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = convert(args[i], types[i]);
            }
            Object result;
            try {
                result = method.invoke(bridge, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            if (result != null && method.getAnnotation(BridgeMethod.class).forceToJson()) {
                return OfflineUtils.formatToJson(result);
            }
            return result;
        }

        private static Object convert(Object value, Class<?> type) {
            if (value == null || "undefined".equals(value)) {
                return null;
            }
            if (type == String.class) {
                return String.valueOf(value);
            }
            if (type == int.class || type == Integer.class) {
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            }
            if (type == long.class || type == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            }
            if (type == double.class || type == Double.class) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
            }
            if (type == boolean.class || type == Boolean.class) {
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            }
            if (type == String[].class && value instanceof JSObject) {
                JSObject array = (JSObject) value;
                String[] out = new String[((Number) array.getMember("length")).intValue()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = String.valueOf(array.getSlot(i));
                }
                return out;
            }
            return value;
        }
    }
}
