/*
 * Fetches an entity's resources by sending a GET_RESOURCE request through the transport engine,
 * then takes the image stored under the given name from the returned content and prepares it for
 * drawing.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;
import com.melrinia.service.Response;

import com.melrinia.sinker.SinkerServer;

import java.awt.Image;

import sun.awt.image.ToolkitImage;

public class ResourceImageLoader implements ImageLoader {
   public Image loadImage( String rid, String name) {
      ObjectContent map;

      try {
         ServiceRequest request = new ServiceRequest(null, "GET_RESOURCE",
            new String[]{"RID", "entity/" + rid,
                         "APP_NAME", "Thoth"}, null);

         Response response = TransportEngine.getInstance().send(request);
         map = (ObjectContent) response.data;
      } catch (Exception e) {
         // Any failure while building, sending or casting the response is logged and yields a null
         // image.
         SinkerServer.logError(Messages.getMessage("ResourceNotFound"), e);
         return null;
      }

      ToolkitImage image = (ToolkitImage) map.get(name);

      GraphicsHints.prepareImage(image);

      return image;
   }
}
