/*
 * A matcher that also exposes a maximum document date through getMaxDateDoc.
 */
package com.melrinia.sinker.util;

import com.jeeves.IMatcher;

import java.util.Date;

public interface IMaxDateDocMatcher extends IMatcher {
    Date getMaxDateDoc();
}
