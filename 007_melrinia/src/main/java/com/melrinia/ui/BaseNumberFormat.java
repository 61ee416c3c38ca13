/*
 * Turns typed numeric input into a fixed-scale decimal string. Only digits, '.' and ',' belong to
 * the character set. The value is normalized, cut to the field length and scale, and then
 * formatted by a ScaledDecimalFormatter built from the precision string.
 */
package com.melrinia.ui;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.ParsePosition;

public class BaseNumberFormat extends CharMaskFormat{

    ScaledDecimalFormatter scaleSpec;
    /**
     * Holds '.' followed by one '0' per scale digit, for example ".00" for scale 2; it is built
     * once in the constructor.
     */
    String fractionPattern = "";

    public BaseNumberFormat( String precision,
                             int len ){
        super("1234567890.,",len);
        scaleSpec = new ScaledDecimalFormatter( precision );
        StringBuffer fractonPatBuf = new StringBuffer(".");
        for( int i = 0; i < scaleSpec.getScale(); i++ ){
            fractonPatBuf.append("0");
        }
        fractionPattern = fractonPatBuf.toString();
        setInverted( true );
    }    

    /**
     * Example with scale 2 and maxLength 5: "001234,567" becomes "001234.567", the integer part is
     * cut to "00123" and stripped to "123", and the fraction is cut to "56", giving "123.56"
     * before formatting. A formatted result longer than maxLength keeps only its last maxLength
     * characters. Empty input, or any failure while formatting, returns the incoming buffer
     * unchanged.
     */
    public StringBuffer replaceChars( String value,
                                      StringBuffer buffer,
                                      FieldPosition fdpos ){
        if( value.equals("") ){
            return buffer;
        }

        value = value.replace(',','.');

        int indexOfDecimalPoint =
        ( ( value.indexOf(".") == -1 ) ?
                          value.length() :
                          value.indexOf(".") );


        StringBuffer frPartBuf = new StringBuffer();

        // Separators after the first one are dropped, so "1.2.3" becomes "1.23".
        for( int j = indexOfDecimalPoint+1; j < value.length(); j++ ){
            if( value.charAt(j) != '.' ) frPartBuf = frPartBuf.append( value.charAt(j) );
        }

        value = value.substring(0,indexOfDecimalPoint)+"."+frPartBuf.toString();

        
        // Counts the fraction digits, since value now holds exactly one '.' at
        // indexOfDecimalPoint.
        int decimalsNumber = value.length()-indexOfDecimalPoint-1;

        // an integer part longer than maxLength is cut to its first maxLength digits

        int cutLength = ( indexOfDecimalPoint > maxLength ) ?
                        (
                          ( ( scaleSpec.getScale() == -1 ) && ( decimalsNumber == 0 ) ) ?
                            indexOfDecimalPoint :
                            maxLength
                        ) :
                        indexOfDecimalPoint;

        // the fraction part is cut to the scale
        int fractionLength = ( decimalsNumber > scaleSpec.getScale() ) ?
                             scaleSpec.getScale() :
                             decimalsNumber;


        String intPart = value.substring( 0, cutLength );

        // Leading zeros are removed but one digit is always kept, so "000" becomes "0".
        if( cutLength > 1 ){
          while( intPart.startsWith("0") && ( intPart.length() > 1 ) ) intPart = intPart.substring(1);
        }

        value = ( ( cutLength == value.length() ) ?
                  intPart+fractionPattern :
                  intPart+value.substring(indexOfDecimalPoint,indexOfDecimalPoint+fractionLength+1));



        try{
            value = scaleSpec.format( new BigDecimal( value ) );
            if( value.length() > maxLength ){
                value = value.substring( value.length()-maxLength );
            }
            return new StringBuffer( value );
        }catch( Exception ex ){
            return buffer;
        }
    }    

    public String parseTokenAt( String text, ParsePosition pos ){
        int indx = pos.getIndex();
        int last = indx;
        for(last = indx; ( last < text.length() ) && ( last < maxLength ) ; last++ ){
            // With inverted set, the XOR breaks at the first character outside charSet; the scan
            // also stops once the absolute index reaches maxLength.
            if( inverted ^ !( charSet.indexOf( text.charAt( last ) ) == -1 ) ) break;
        }
        pos.setIndex( last );
        return text.substring( indx, last );
    }

    public char[] getChars(){
        return null;
    }

    public int getScale(){
        return scaleSpec.getScale();
    }


}
