package com.melrinia.ui;

import com.melrinia.util.Predicate;

import java.util.regex.Pattern;

/**
 * Условие LIKE запроса справочника сотрудников: принимает значения, подходящие под шаблон,
 * где % - любая последовательность символов, _ - один символ.
 */
class MatchValue implements Predicate {

    private Pattern pattern;

    public MatchValue( String like ) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for ( int i = 0; i < like.length(); i++ ) {
            char c = like.charAt( i );
            if ( c == '%' || c == '_' ) {
                if ( literal.length() > 0 ) {
                    regex.append( Pattern.quote( literal.toString() ) );
                    literal.setLength( 0 );
                }
                regex.append( c == '%' ? ".*" : "." );
            }
            else {
                literal.append( c );
            }
        }
        if ( literal.length() > 0 ) {
            regex.append( Pattern.quote( literal.toString() ) );
        }
        pattern = Pattern.compile( regex.toString(), Pattern.DOTALL );
    }

    public boolean matches( Object obj ) {
        return obj != null && pattern.matcher( obj.toString() ).matches();
    }
}
