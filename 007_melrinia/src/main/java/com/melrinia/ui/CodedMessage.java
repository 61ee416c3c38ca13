package com.melrinia.ui;

import com.melrinia.net.protocol.IBTPHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Сообщение с кодом и текстом
 *
 */
public class CodedMessage extends IBTPHeader{
    private int code;
    private String text;
    
    public CodedMessage(){
        // Defaults until setCodeAndText or parseExtensions sets real values.
        code=-1;
        text="";
    }
    
    /**
     * Получить код
     * 
     * @return код
     */
    public int getCode(){
        return code;
    }
    
    /**
     * Получить текстовое описание сообщения
     * 
     * @return текстовое описание сообщения
     */
    public String getText(){
        return text;
    }
    
    /**
     * Задать код и текстовое описание
     * 
     * @param code код
     * @param text текстовое описание
     */
    public void setCodeAndText(int code,String text){
        this.code=code;
        // A null text is stored as "", so writeExtensions never writes null.
        if(text==null)
            this.text="";
        else
            this.text=text;
    }
    
    @Override
    protected void writeExtensions(OutputStream out) throws IOException{
        // Fields are written as newline-terminated lines: code first, then text. parseExtensions
        // must read them in this same order.
        out.write(String.valueOf(code).getBytes());
        out.write('\n');
        out.write(text.getBytes(getEncoding()));
        out.write('\n');
    }
    
    @Override
    protected void parseExtensions(InputStream in,ByteArrayOutputStream bas) throws IOException{
        byte bb[]=readLine(in,bas);
        
        // A non-numeric line throws NumberFormatException.
        code=Integer.parseInt(new String(bb));
        
        bb=readLine(in,bas);
        
        text=new String(bb,getEncoding());
    }
}
