/*
 * A java.text.Format that masks characters. format replaces each character found in charSet with a
 * space and copies the rest. Parsing returns the run of characters from a position up to the first
 * one found in charSet. Setting inverted swaps which characters count as masked, and maxLength
 * bounds both the formatted output and the parse scan. strictLength affects only the one-argument
 * parseObject, which demands an exact length before it hands off to the position-based parse.
 */
package com.melrinia.ui;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

public class CharMaskFormat extends Format
{
   protected String charSet;
   protected int maxLength;
   protected boolean inverted;
   protected boolean strictLength;

   public CharMaskFormat(String charSet)
   {
      this(charSet, Integer.MAX_VALUE);
   }

   public CharMaskFormat(String charSet, int maxLength)
   {
      this.charSet = charSet;
      this.maxLength = maxLength;
      inverted = false;
   }

   public StringBuffer format(Object source, StringBuffer result, FieldPosition fpos)
   {
      if(!(source instanceof String))
      {
         throw new IllegalArgumentException("Cannot format given Object as String");
      }
      return replaceChars((String) source, result, fpos);
   }

   public StringBuffer replaceChars(String source, StringBuffer result,
    FieldPosition fpos)
   {
      // maxLength cuts but never pads; at the default Integer.MAX_VALUE the whole string is
      // copied.
      for(int i = 0; i < source.length() && i < this.maxLength; i++)
      {
         // != binds tighter than ^, so the test is "in charSet" flipped by inverted: charSet "-/"
         // turns "12-34" into "12 34", or into "  -  " when inverted.
         if(inverted ^ charSet.indexOf(source.charAt(i)) != -1)
         {
            result.append(' ');
         }
         else
         {
            result.append(source.charAt(i));
         }
      }

      return result;
   }

   public String replaceCharsToString(String source)
   {
      return replaceChars(source
       ,
       new StringBuffer()
       ,
       new FieldPosition(0)
       ).toString();
   }

   public int getMaxLength()
   {
      return maxLength;
   }

   public void setMaxLength(int maxLength)
   {
      this.maxLength = maxLength;
   }

   public Object parseObject(String source) throws ParseException
   {
      if(strictLength && source.length() != maxLength)
      {
         throw new ParseException("Invalid length", maxLength);
      }
      return parseObject(source, new ParsePosition(0));
   }

   public Object parseObject(String source, ParsePosition pos)
   {
      return parseTokenAt(source, pos);
   }

   public String parseTokenAt(String source, ParsePosition pos)
   {
      int start = pos.getIndex();
      int end = start;

      // end is an absolute index compared with maxLength, so a scan starting at 3 with maxLength 5
      // reads at most two characters.
      while(end < source.length() &&
       end < maxLength &&
      !(inverted ^ charSet.indexOf(source.charAt(end)) != -1))
      {
         end++;
      }

      // The index stays on the masked character: charSet "," on "ab,cd" returns "ab" at index 2,
      // so a repeat call that does not step past it returns "".
      pos.setIndex(end);
      return source.substring(start, end);
   }

   public String parseToken(String source)
   {
      return parseTokenAt(source, new ParsePosition(0));
   }

   public void setInverted(boolean inverted)
   {
      this.inverted = inverted;
   }

   public boolean isInverted()
   {
      return inverted;
   }

   public void setStrictLength(boolean strictLength)
   {
      this.strictLength = strictLength;
   }

   public boolean isStrictLength()
   {
      return strictLength;
   }

   public char[] getChars()
   {
      return null;
   }

}
