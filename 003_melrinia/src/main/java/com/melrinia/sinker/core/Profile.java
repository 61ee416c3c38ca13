package com.melrinia.sinker.core;

/**
 * A named profile holding its content as text.
 */
public class Profile extends JeevesOrm {
    public String name;
    public String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
