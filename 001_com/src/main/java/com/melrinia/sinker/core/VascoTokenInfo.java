/*
 * Holds a token's id, type, serial and status with date and administrator; toString prints only id
 * and type.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class VascoTokenInfo extends JeevesOrm{
    public long tokenId;
    public int status;
    public String tokenType;
    public Date dateStatus;
    public String statementNum;
    public String adminFio;
    public String serialId;

    public String toString() {
        /* Ключевые значения */
        return "tokenId=" + tokenId + ";tokenType=" + tokenType;
    }
}
