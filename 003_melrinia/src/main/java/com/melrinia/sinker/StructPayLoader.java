/*
 * Returns a stored structured-payment form by name. load takes the client database and NAME from
 * the request parameters. loadStructPay fetches the single StructPay record for that name and the
 * forced language, and inflates its gzip-compressed content into a byte array sent as an "entity"
 * response.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.StructPay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

public class StructPayLoader implements DataLoader {
   @Override
   public boolean isReusable() {
      return true;
   }

   @Override
   public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
      Properties param = request.params;
      // The database arrives inside the parameters under "$client_db" rather than through Handler.
      DatabaseConnection database = (DatabaseConnection)param.get("$client_db");
      String name = param.getProperty("NAME");

      Handler.writeLog("[StructPayLoader] : param.getProperty(\"NAME\") = " + param.getProperty("NAME"));

      if(name == null)
         throw new SinkerException(4, Messages.getMessage("ParamNotFound", "ID"));

      return new ServiceResponse(request.uid, loadStructPay(database, name), "entity");
   }

   private byte[] loadStructPay(DatabaseConnection database, String name) throws SinkerException {
      try {
         ObjectQuery query = new ObjectQuery(StructPay.class, "structPayName=={0} && locale=={1}");
         query.setParameter(0, name).setParameter(1, Messages.getForcedLanguage());
         SortableObjectSet set = database.query(query);

         Handler.writeLog("[StructPayLoader] : StructPay count = " + set.size());

         // Zero matches and several matches are both treated as not found.
         if(set.size() != 1) {
            Handler.writeLog("StructPayLoader: " + Messages.getMessage("StructPayNotFound"));
            throw new SinkerException(4, Messages.getMessage("StructPayNotFound"));
         }

         StructPay pay = (StructPay)set.getObject(0);
         byte[] buf = new byte[8192];
         ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
         try {
            GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(pay.content));
            // Reads in 8192-byte chunks until read returns -1; the same size also sets the output
            // stream's initial capacity.
            for (int count = gin.read(buf); count >= 0; count = gin.read(buf))
               out.write(buf, 0, count);
            gin.close();
         } catch(IOException e) {
            // A corrupt or non-gzip payload fails with code 4 and an empty message.
            throw new SinkerException(4, "", e);
         }
         return out.toByteArray();
      } catch(DocSyncException ex) {
         // Query errors are logged and rethrown with the StructPayNotFound message.
         Handler.writeLog("StructPayLoader: " + Messages.getMessage("StructPayNotFound"), ex);
         throw new SinkerException(4, Messages.getMessage("StructPayNotFound"), ex);
      }
   }
}
