package com.melrinia.ui;

import java.text.Format;

/**
 * A text field that carries the format its formatter factory builds formatters from.
 */
public interface FormatHolder {

    Format getFormat();
}
