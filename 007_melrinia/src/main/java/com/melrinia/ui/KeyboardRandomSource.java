package com.melrinia.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

/**
 * Источник случайных данных, использующий последовательность значений кода
 * нажатой клавиши (как и время нажатия) для получения случайных данных.
 */
public final class KeyboardRandomSource extends KeyAdapter implements RandomFiller {

    private static final int POOL_SIZE = 32;
    /**
     * The pool is refilled once every 256 accepted key changes.
     */
    private static final double MIX_THRESHOLD = (1 << 8);
    private static final double MIX_INCREMENT = 1;
    private static final byte[] INITIAL_SYNC =
            new byte[]{'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z',
                    'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z',
                    'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z', 'Z'};

    /**
     * Алгоритм хэширования событий нажатия клавиш.
     */
    private final GostDigest evtDigest;
    /**
     * Пул байтов, в которые скидываются данные с выхода алгоритма хэширования.
     */
    private final byte pool[] = new byte[POOL_SIZE];
    /**
     * Позиция, указывающая на очередной байт пула, который надо выдать в функции дополнения.
     */
    private int poolPos;
    /**
     * Счетчик событий нажатия клавиш, добавленных в алгоритм хэширования.
     */
    private double mixCount;
    /**
     * Код последней нажатой клавиши.
     */
    private int lastKey;
    /**
     * Метод класса <tt>java.lang.System</tt>, обеспечивающий измерение времени
     * с наносекундной точностью. Если <tt>null</tt>, используется стандартный метод
     * получения текущего времени в миллисекундах
     * {@link System#currentTimeMillis()}.
     */
    private Method nanoTimeMethod;

    /**
     * Производит конструирование объекта.
     */
    public KeyboardRandomSource() {
        boolean isME = System.getProperty("microedition.configuration") != null;

        boolean isAndroid = false;
        try {
            Class.forName("android.app.Activity");
            isAndroid = true;
        } catch (ClassNotFoundException e) {
            isAndroid = false;
        }

        if (isME || isAndroid) {
            throw new RuntimeException("KeyboardRandomSource is not supported for mobile platforms");
        }

        this.evtDigest = new GostDigest(SBox.SBOX_1);
        this.evtDigest.setSync(INITIAL_SYNC);
        // A poolPos equal to POOL_SIZE marks the pool as empty. takeByte blocks until the first
        // refill.
        this.poolPos = POOL_SIZE;
        this.mixCount = 0;
    
        try {
            // получаем доступ к нанотаймеру
            Class sysClass = Class.forName("java.lang.System");
            // Looked up by reflection. If nanoTime is unavailable, currentNanoTime falls back to
            // milliseconds.
            this.nanoTimeMethod = sysClass.getDeclaredMethod("nanoTime");
        } catch (Throwable any) {
            this.nanoTimeMethod = null;
        }
    }

    /**
     * @inheritDoc
     */
    public void fill(byte[] block) {
        for (int i = 0; i < block.length; i++) {
            block[i] = takeByte();
        }
    }

    /**
     * @inheritDoc
     */
    public void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        long t = currentNanoTime();
        // Repeated events with the same key code are ignored, including auto-repeat and pressing
        // the same key twice in a row. Only key changes feed the digest.
        if (lastKey == key) {
            // код клавиши не изменился -
            // клавиша все еще нажата
            return;
        }
        lastKey = key;
        mixKeyEvent(t, key);
    }

    /**
     * Сбрасывает внутренний пул данных в ноль.
     * После сброса выдача байтов ожидает, пока пул не будет
     * пополнен по новым нажатиям клавиш.
     */
    public synchronized void resetPool() {
        this.poolPos = POOL_SIZE;
        ByteCodec2.clearArray(this.pool);
    }

    /**
     * Получает очередной байт из пула. Если размер пула оказался исчерпан,
     * то вызывает метод {@link Object#wait() wait()} до появления
     * хотя бы одного байта.
     * @return очередной доступный байт.
     */
    private synchronized byte takeByte() {
        while (this.poolPos >= POOL_SIZE) {
            // пул пока не пополнен до нужного значения - ждем
            try {
                // An interrupt is only printed, and waiting continues, so fill can block
                // indefinitely without further key presses.
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        byte b = this.pool[this.poolPos];
        // Each byte is zeroed once handed out, so it is never returned twice.
        this.pool[this.poolPos] = 0;
        this.poolPos++;
        return b;
    }

    /**
     * Добавляет данные по новому событию (нажатие клавиши) во внутренний алгоритм
     * хэширования.
     * @param keyTime время нажатия клавиши.
     * @param keyCode код нажатой клавиши.
     */
    private synchronized void mixKeyEvent(long keyTime, int keyCode) {
        byte[] evtTime = ByteCodec2.longToBytesBigEndian(keyTime);
        byte[] code = ByteCodec2.intToBytesBigEndian(keyCode);
        this.evtDigest.write(evtTime, 0, evtTime.length);
        this.evtDigest.write(code, 0, code.length);
        this.mixCount += MIX_INCREMENT;

        // стираем временные массивы
        ByteCodec2.clearArray(evtTime);
        ByteCodec2.clearArray(code);

        if (this.mixCount >= MIX_THRESHOLD) {
            // скидываем все в пул
            byte[] newReg = this.evtDigest.readBytes();
            // Only the first POOL_SIZE (32) bytes of the digest output become pool data.
            System.arraycopy(newReg, 0, this.pool, 0, POOL_SIZE);
            ByteCodec2.clearArray(newReg);
            this.poolPos = 0;
            this.mixCount = 0;
            // уведомляем всех ожидающих, что пул наполнился
            notifyAll();
        }
    }

    /**
     * Получает точное значение текущего времени.
     * Если получить наносекундную точность невозможно, использует стандартные
     * средства java.
     * @return текущее значение времени.
     */
    private long currentNanoTime() {
        if (this.nanoTimeMethod != null) {
            try {
                return ((Long)this.nanoTimeMethod.invoke(null)).longValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // если нанотаймер не доступен, используем стандартное время
        return System.currentTimeMillis();
    }

}
