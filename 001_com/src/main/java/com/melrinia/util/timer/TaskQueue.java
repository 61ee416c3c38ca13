package com.melrinia.util.timer;

/**
 * Внутренняя структура данных, которую “TimerThread” и “Timer” используют, чтобы хранить и получать “TimerTasks”.
 */

class TaskQueue {

    /**
     * The heap is 1-based: index 0 is never used, the minimum is at 1, and the children of k are
     * at 2k and 2k+1.
     */
    private TimerTask[] queue = new TimerTask[256];

    private int size;
    /**
     * Инкрементной размер очереди при изменении массива
     */
    private static final int INCREMENT_SIZE = 256;

    /**
     * Создать новую очередь.
     */
    TaskQueue() {
        size = 0;
    }

    /**
     * Добавить задачу в очередь.
     */
    void addTask(TimerTask task) {
        // The array grows when size reaches its length, because slot 0 is unused. For example,
        // with length 256 the 255th task grows it to 512.
        if (++size == queue.length) {
            // если массив заполнен, его размер увеличиваем
            TimerTask[] newQueue = new TimerTask[queue.length + INCREMENT_SIZE];
            System.arraycopy(queue, 0, newQueue, 0, size);
            queue = newQueue;
        }
        queue[size] = task;
        // This relies on nextTime already being set. scheduleTask assigns it before adding the
        // task.
        arrangeUp();
    }

    /**
     * Проверить очередь на пустоту.
     */
    boolean isEmpty() {
        if (size == 0) {
            return true;
        }
        return false;
    }

    /**
     * Return the minimum task.
     * Перед вызовом проверить на пустоту, т.е. size == 0
     */
    TimerTask getMinimum() {
        // With an empty queue this returns null, because slot 1 is null.
        return queue[1];
    }

    /**
     * Убрать минимум.
     */
    void removeMinimum() {
        // Заместить на последнюю, упорядочить
        queue[1] = queue[size];
        // Nulling the vacated slot releases the reference. When size was 1, this clears slot 1
        // after it is copied onto itself.
        queue[size--] = null;
        arrangeDown();
    }

    /**
     * Изменить время следующего выполнения минимальной задачи и упорядочить очередь.
     */
    void rescheduleMinimum(long newTime) {
        // This pushes the root down only, so it must be given a time later than the old one. An
        // earlier time would not bubble up.
        queue[1].nextTime = newTime;
        arrangeDown();
    }

    /**
     * Удалить все задачи и очистить очередь.
     */
    void clear() {
        for (int i = 1; i <= size; i++)
            queue[i] = null;
        size = 0;
    }

    /**
     * Восстановить структуру кучи, поднимая последний элемент.
     */
    private void arrangeUp() {
        int k = size;
        while (k > 1) {
            int j = k >> 1;
            // The loop stops on equal times, so a newer task with the same time stays below an
            // older one.
            if (queue[j].nextTime <= queue[k].nextTime) break;
            TimerTask tmp = queue[j];
            queue[j] = queue[k];
            queue[k] = tmp;
            k = j;
        }
    }

    /**
     * Восстановить структуру кучи, опуская первый элемент.
     */
    private void arrangeDown() {
        for (int j, k = 1; (j = k << 1) <= size; k = j) {
            // This picks the earlier of the two children. The j < size check ensures the right
            // child exists.
            if (j < size && queue[j].nextTime > queue[j + 1].nextTime) j++;
            if (queue[k].nextTime <= queue[j].nextTime) break;
            TimerTask tmp = queue[j];
            queue[j] = queue[k];
            queue[k] = tmp;
        }
    }
}
