package com.melrinia.ibank.print.document.data;

/**
 * Вложение документа для печати: идентификатор, имя файла и размер в байтах.
 */
public class InfAttach {
    private final long id;
    private final String name;
    private final int size;

    public InfAttach(long id, String name, int size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }
}
