/*
 * Holds data about one key with its owner, status and dates. toString shows only the id and the
 * owner, for example "id=5;ownerFIO=null" when no owner is set.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class KeyInfo {

     public long id;
     public int  type;
     public int  group;
     public String zChipType;
     public String ownerFIO;
     public int  status;
     public Date lastLoginTime;
     public Date endDate;

    @Override
    public String toString(){
        return "id="+id+";ownerFIO="+ownerFIO;
    }
}
