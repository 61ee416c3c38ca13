package com.melrinia.imp.core.content;

import java.io.Serializable;

/**
 * Описание поля документа для импорта: номер, имя, наименование, форматер и его правило.
 */
public class InfField implements Serializable {
    private final int id;
    private String name;
    private String nativeName;
    private String formatter;
    private String formatterRule;
    private boolean required;

    public InfField(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNativeName() {
        return nativeName;
    }

    public void setNativeName(String nativeName) {
        this.nativeName = nativeName;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getFormatterRule() {
        return formatterRule;
    }

    public void setFormatterRule(String formatterRule) {
        this.formatterRule = formatterRule;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
