/*
 * Filename filter that accepts names ending in ".patch" in any letter case, such as "fix.PATCH".
 * The directory argument is not checked.
 */
package com.melrinia.ui;

import java.io.File;
import java.io.FilenameFilter;

class PatchFilter implements FilenameFilter {
   final UpdateWorker source;

   PatchFilter(UpdateWorker source1) {
      source = source1;
   }
   
   @Override
   public boolean accept(File dir, String name) {
	   return name.toLowerCase().endsWith(".patch");
   }
}
