/*
 * Holds a section id, amount, code and name as mutable properties, and checks only the name when
 * it is set.
 */
package com.melrinia.ui;

import java.math.BigDecimal;

class ItemInfo {
    private Long sectionId;

    private BigDecimal amount;

    private String code;

    private String name;

    public ItemInfo() {
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null clears the name, but an empty string is rejected, so hasName returning true means
        // the name is non-empty.
        if (name != null && name.length() == 0) {
            throw new RuntimeException();
        }
        this.name = name;
    }

    public boolean hasName() {
        return name != null;
    }

    public Long getSectionId() {
        return sectionId;
    }

    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
