/*
 * Parses a package file name into five numeric parts for ordering and display. Underscores and
 * dots both separate parts, so "4_2_0_1_7", padded to "4_2_0_1_7.0.zip", yields 4, 2, 0, 1 and 7.
 * Names starting with "unknown" get Long.MAX_VALUE in every part and sort after all others.
 * compareTo compares the parts left to right.
 */
package com.melrinia.sinker;

import com.melrinia.document.UnicodeContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;

class PackageVersion {
   private long[] versionParts;
   private String versionName;
   private SimpleDateFormat compactFormat;
   private SimpleDateFormat displayFormat;
   final OfflineRestorer owner;

   public PackageVersion(OfflineRestorer owner, String versionName) {
      this.owner = owner;
      compactFormat = new SimpleDateFormat("yyyyMMddHHmm");
      displayFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
      this.versionParts = new long[5];
      this.versionName = versionName;

      // The ".0.zip" suffix gives the last part a trailing dot, which the part loop needs to find
      // its end.
      if (!this.versionName.endsWith(".zip"))
         this.versionName += ".0.zip";

      if (this.versionName.startsWith("unknown")) {
         for (int i = 0; i < 5; i++)
            this.versionParts[i] = Long.MAX_VALUE;
      } else {
         String name = new String(this.versionName).replace('_', '.');
         for (int i = 0; i < 5; i++) {
            this.versionParts[i] = Long.valueOf(name.substring(0, name.indexOf(".")));
            name = name.substring(name.indexOf(".") + 1);
         }
      }
   }

   public long[] getVersionParts() {
      return versionParts;
   }

   public String getVersionName() {
      return versionName;
   }

   public int compareTo(Object obj) {
      PackageVersion other = (PackageVersion)obj;
      long[] pack2 = other.getVersionParts();

      for (int i = 0; i < 5; i++) {
         if (this.versionParts[i] < pack2[i])
            return -1;
         if (this.versionParts[i] > pack2[i])
            return 1;
      }
      return 0;
   }

   public UnicodeContent toContent() {
      UnicodeContent content = new UnicodeContent();
      // The version shown is the text before the first underscore.
      content.add("version", this.versionName.substring(0, this.versionName.indexOf("_")));
      // The fifth part is read as a yyyyMMddHHmm timestamp and shown as dd.MM.yyyy HH:mm; if it
      // does not parse, the raw number is shown instead.
      String dateStr = String.valueOf(this.versionParts[4]);
      try {
         content.add("date", displayFormat.format(compactFormat.parse(dateStr)));
      } catch (ParseException e) {
         content.add("date", dateStr);
      }
      return content;
   }
}
