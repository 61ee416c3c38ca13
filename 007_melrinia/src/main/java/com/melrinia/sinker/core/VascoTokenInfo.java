/*
 * A plain data holder for a token: id, type, serialId, status and status date, statement number
 * and adminFio; toString shows only tokenId and tokenType.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class VascoTokenInfo
{
    public long   tokenId;
    public int    status;    
    public String tokenType;
    public Date   dateStatus;
    public String statementNum;
    public String adminFio;
    public String serialId;          

    public VascoTokenInfo()
    {}

    @Override
        public String toString()
    {
        return "tokenId=" + tokenId + ";" + "tokenType=" + tokenType;
    }
}
