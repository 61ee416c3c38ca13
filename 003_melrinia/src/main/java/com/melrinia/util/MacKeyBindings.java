/*
 * Maps three key codes to the Swing clipboard action names for copy, paste and cut, and keeps the
 * look and feel that built it in owner.
 */
package com.melrinia.util;

import java.util.HashMap;

class MacKeyBindings extends HashMap {

	final MelriniaLookAndFeel owner;
	private static final long serialVersionUID = -4907373239144307899L;

	MacKeyBindings(MelriniaLookAndFeel laf) {
		owner = laf;
		put(67, "copy-to-clipboard");
		put(86, "paste-from-clipboard");
		put(88, "cut-to-clipboard");
	}
}
