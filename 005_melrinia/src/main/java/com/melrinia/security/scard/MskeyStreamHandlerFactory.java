/*
 * Supplies URL stream handlers: a null handler for the "mskey" scheme, and for http, https and
 * ftp, handler classes loaded by name only when a package found at construction is present. In
 * every other case it returns null, so the platform falls back to its default handler.
 */
package com.melrinia.security.scard;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

final class MskeyStreamHandlerFactory implements URLStreamHandlerFactory {
   private boolean operaPresent;

   private MskeyStreamHandlerFactory() {
      try {
         // If the lookup throws, the flag stays false.
         this.operaPresent = Package.getPackage("com.opera") != null;
      } catch (Exception e) {
      }
   }

   @Override
   public final URLStreamHandler createURLStreamHandler(String protocol) {
      // A null protocol throws NullPointerException here.
      if (protocol.equals("mskey")) {
         return new NullStreamHandler();
      } else if (!this.operaPresent) {
         return null;
      } else {
         try {
            if (protocol.equals("http")) {
               return (URLStreamHandler)Class.forName("com.opera.HttpStreamHandler").newInstance();
            }

            if (protocol.equals("https")) {
               return (URLStreamHandler)Class.forName("com.opera.HttpsStreamHandler").newInstance();
            }

            if (protocol.equals("ftp")) {
               return (URLStreamHandler)Class.forName("com.opera.FtpStreamHandler").newInstance();
            }
         } catch (Exception e) {
            // A load or instantiation failure is printed and yields null.
            e.printStackTrace();
            return null;
         }

         return null;
      }
   }

   /**
    * The marker is ignored; this only delegates to the private constructor.
    */
   MskeyStreamHandlerFactory(byte marker) {
      this();
   }
}
