/*
 * ORM record with a key's id, owner, status, dates, type, group and chip type.
 */
package com.melrinia.sinker.core;

import java.util.Date;

/**
 * KeyInfo - структура, представляющая данные сертификата.
 */
public class KeyInfo extends JeevesOrm {
    public long id;
    public String ownerFIO;
    public int status;
    public Date endDate;
    public Date lastLoginTime;
    public Date zzBeginDate;
    public int type;
    public int group;
    public String zChipType;

    public KeyInfo() {
    }

    public String toString() {
        // Prints only id and ownerFIO; the other fields are left out.
        return "id=" + id + ";ownerFIO=" + ownerFIO;
    }
}
