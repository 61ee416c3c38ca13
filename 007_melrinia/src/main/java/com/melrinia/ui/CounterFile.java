package com.melrinia.ui;

import com.melrinia.util.ChainedException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Класс позволяет работать со счетчиками и файлом счетчков
 */
class CounterFile {
    /**
     * Counters are keyed by name, so a second counter with the same name replaces the first one
     * here while both records stay in storage.
     */
    private Hashtable counters;
    private CounterStorage storage;

    /**
     * Конструктор класса, читает счетчики из хранилища.
     *
     * @throws com.melrinia.ui.ChainedException в случае ошибок чтения счетчиков
     */
    CounterFile(CounterStorage storage) throws ChainedException {
        try {
            counters = new Hashtable();
            this.storage = storage;
            // A count of 0 means empty storage; returning early keeps the do-while below from
            // reading a record that is not there.
            int nextIndex, count = this.storage.readCount();
            if (count == 0) {
                return;
            }
            nextIndex = 0;
            Counter s;
            // The first record is read at index 0; readNextIndex then gives where the next record
            // starts, and reading stops once that index is no longer below count.
            do {
                s = new Counter(this);
                s.index = nextIndex;
                s.value = this.storage.readInt();
                s.initial = this.storage.readInt();
                s.increment = this.storage.readInt();
                s.name = this.storage.readString();
                counters.put(s.name, s);
            } while ((nextIndex = this.storage.readNextIndex()) < count);
        } catch (IOException e) {
            // Wraps any read failure, so a half-read storage never yields a CounterFile.
            throw new ChainedException("Can't open counters.", e);
        }
    }

    /**
     * Очищает счетчики и усекает хранилище.
     */
    void reset() {
        // Clears memory and storage together, so both agree that there are no counters.
        counters.clear();
        storage.truncate();
    }

    /**
     * Копирует счетчики в другой файл счетчиков.
     *
     * @param target приемник счетчиков
     */
    void exportTo(CounterFile target) throws ChainedException {
        // Each counter is appended to the target; a name the target already has gets a second
        // record, and its map keeps the copy added last.
        Enumeration en = counters.elements();
        while (en.hasMoreElements()) {
            target.addCounter((Counter)en.nextElement());
        }
    }

    /**
     * Appends at the end of storage: it seeks to readCount and takes the new record's index from
     * readNextIndex. The copy gets its own index in this storage.
     */
    private void addCounter(Counter orig) throws ChainedException {
        try {
            storage.seek(storage.readCount());
            Counter s = new Counter(this, orig);
            s.index = storage.readNextIndex();
            storage.writeInt(s.value);
            storage.writeInt(s.initial);
            storage.writeInt(s.increment);
            storage.writeString(s.name);
            counters.put(s.name, s);
        } catch (IOException e) {
            // After any write failure the map is emptied, so later nextValue and resetCounter
            // calls on this instance throw "No such counter name".
            counters.clear();
            throw new ChainedException("Can't add new counter in base", e);
        }
    }

    /**
     * Создает новый счетчик.
     *
     * @param name  имя счетчика
     * @param first первое значение счетчика
     * @param incr  инкремент
     * @throws ChainedException в случае некорректного параметра incr или ошибки записи
     */
    void createCounter(String name, int first, int incr) throws ChainedException {
        // A zero increment is rejected because nextValue would then return the same value forever.
        if (incr == 0) {
            throw new ChainedException("Increment value can't be 0.");
        }
        try {
            storage.seek(storage.readCount());
            Counter s = new Counter(this);
            s.index = storage.readNextIndex();
            // Fields are written as value, initial, increment, name, the same order the
            // constructor reads them in.
            storage.writeInt(s.value = first);
            storage.writeInt(s.initial = first);
            storage.writeInt(s.increment = incr);
            storage.writeString(s.name = name);
            counters.put(name, s);
        } catch (IOException e) {
            counters.clear();
            throw new ChainedException("Can't add new counter in base", e);
        }
    }

    /**
     * Увеличивает значение счетчика на его инкремент и возвращает прежнее значение.
     *
     * @throws ChainedException если счетчик:<br>
     *                          -- не существует, <br>
     *                          -- не удалось изменить значение
     */
    int nextValue(String name) throws ChainedException {
        Counter s = (Counter) counters.get(name);
        if (s == null) {
            throw new ChainedException("No such counter name: " + name);
        }
        int value;
        try {
            // The value before the step is returned. For example, first=10 and incr=5 return 10
            // and store 15. Adding past the int range wraps around.
            value = s.value;
            s.value += s.increment;
            // Value is the first field of a record, so seeking to the record's index and writing
            // one int rewrites only the value.
            storage.seek(s.index);
            storage.writeInt(s.value);
        } catch (IOException e) {
            counters.clear();
            throw new ChainedException("Can't write new counters value", e);
        }
        return value;
    }

    /**
     * Сбрасывает значение счетчика.
     *
     * @param name имя счетчика
     * @throws ChainedException если счетчик не существует или невозможно изменить значение
     */
    void resetCounter(String name) throws ChainedException {
        Counter s = (Counter) counters.get(name);
        if (s == null) {
            throw new ChainedException("No such counter name: " + name);
        }
        try {
            // Restores the value given at creation, or the one copied by exportTo.
            s.value = s.initial;
            storage.seek(s.index);
            storage.writeInt(s.value);
        } catch (IOException e) {
            counters.clear();
            throw new ChainedException("Can't reset counter", e);
        }
    }

    /**
     * Удаляет счетчик.
     *
     * @param name имя счетчика
     * @throws ChainedException если счетчик не существует или невозможно удалить
     */
    void removeCounter(String name) throws ChainedException {
        if (!counters.containsKey(name)) {
            throw new ChainedException("No such counter name: " + name);
        }
        // The counter leaves the map before storage is rewritten. The remaining records are
        // written again in Hashtable order and get new indexes.
        counters.remove(name);
        try {
            storage.flush();
            Enumeration en = counters.elements();
            Counter s;
            while (en.hasMoreElements()) {
                s = (Counter) en.nextElement();
                s.index = storage.readNextIndex();
                storage.writeInt(s.value);
                storage.writeInt(s.initial);
                storage.writeInt(s.increment);
                storage.writeString(s.name);
            }
        } catch (IOException e) {
            counters.clear();
            throw new ChainedException("Can't remove counter", e);
        }
    }
}
