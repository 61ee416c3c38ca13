/*
 * Char array that grows text in both directions from a chosen start index: appends write at head
 * and move it right, prepends move tail left and write there, and toText returns the chars between
 * tail and head.
 */
package com.melrinia.util;

class DualEndCharBuffer{
    char [] chars;
    int head, tail;

    final FormatterContext owner;

    DualEndCharBuffer(FormatterContext owner, int size){
        this.owner = owner;
        chars = new char[size];
        tail = 0;
        head = 0;
    }

    /**
     * Needs room on both sides, as indexes are not checked: reset(10) on size 20 allows 10
     * prepends and 10 appends before ArrayIndexOutOfBoundsException.
     */
    final void reset(int num){
        this.tail = this.head = num;
    }

    final void append(char b){
        chars[head++] = b;
    }

    final int appendRepeated(char c, int n){
       while(n-- > 0) chars[head++] = c;
       return head;
    }

    final int appendString(String str){
      for(int i=0; i < str.length(); i++)
          chars[head++] = str.charAt(i);
      return head;
    }

    final void prepend(char c){
        chars[--this.tail] = c;
    }

    final int prependRepeated(char c, int n){
      while(n-- > 0) chars[--tail] = c;
      return tail;
    }

    /**
     * Walks the string backwards so it reads in normal order once in front.
     */
    final int prependString(String str){
       for(int i= str.length() - 1; i >= 0; i--)
           chars[--tail] = str.charAt(i);
       return tail;
    }

    final String toText(){
       return String.valueOf(chars, tail, head - tail);
    }
}
