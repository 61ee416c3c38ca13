/*
 * Accepts names ending in ".odb" (suffix checked case-sensitively), except tmp.odb and iBank.odb
 * in any letter case and names that resolve to a directory.
 */
package com.melrinia.sinker;

import java.io.File;
import java.io.FilenameFilter;

final class OdbFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return ( (name.endsWith(".odb")) &&
                     (!name.equalsIgnoreCase("tmp.odb")) &&
                     (!name.equalsIgnoreCase("iBank.odb")) &&
                     (!new File(name).isDirectory()) );
            }
 	}
