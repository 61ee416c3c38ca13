/*
 * Holds a bic, an account, a category and struct-pay data as public fields, and renders them
 * either as a bracketed debug string or as a DefaultContent with numeric keys.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

public class Acc2StructPay extends CommonRef {
    /** ÁÈÊ */
    public String bic;
    /** Ń÷¸ò */
    public String account;
    /** Êîä ïëàòåæà */
    public int category;
    /** Ñïîñîá ïîäà÷è */
    public long structPayId;
    /** Íàèìåíîâàíèå ñïîñîáà ïîäà÷è */
    public String structPayName;
    /** ID */
    public long id;

    /**
     * ñòðîêîâîå ïðåäñòàâëåíèå çíà÷åíèÿ
     */
    @Override
    public String toString() {
        // structPayId is left out of the string; the other five fields are written in declaration
        // order.
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("bic=").append(bic).append("; ");
        sb.append("account=").append(account).append("; ");
        sb.append("category=").append(category).append("; ");
        sb.append("structPayName=").append(structPayName).append("; ");
        sb.append("id=").append(id);
        sb.append("]");
        return sb.toString();
    }

    /**
     * преобразование значения в дефолтный контент
     */
    @Override
    public DefaultContent toDefaultContentWithNames(){
        // structPayName goes under key "3" although it is added first. String.valueOf turns a null
        // name into the text "null", while a null bic or account is passed on as null. structPayId
        // and id are not included.
        DefaultContent content = new DefaultContent("");
        content.add("3",String.valueOf(structPayName));
        content.add("0",bic);
        content.add("1",account);
        content.add("2",String.valueOf(category));
        return  content;
    }

    /** {@inheritDoc}*/
    @Override
    public String getExternalId() {
        // Always null, so this type offers no external identifier.
        return null;
    }
}
