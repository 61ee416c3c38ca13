package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;

import java.util.Properties;

/**
 * Fetches an image the page names by its url from the bank's server and returns it as the
 * server's text.
 */
public class SyncGetImage implements ServerRequestHandler {
  // Server request ID: the local ID SYNC_GET_IMAGE without its SYNC_ prefix, as SYNC_REG_KEY -> REG_KEY.
  private static final String SERVER_REQUEST_ID = "GET_IMAGE";

  public ServerResponse invoke(ServerRequest _request) throws SinkerException {
    // The payload is the image url itself.
    String image = getServerImageUrl((String) _request.data);
    return new ServerResponse(_request.uid, image, "object");
  }

  public String getServerImageUrl(String _url) throws SinkerException {
    ServerRequest request = new ServerRequest(SERVER_REQUEST_ID, new Properties(), _url);
    ServerResponse response = TransportSystem.doRequest(request);
    Object data = response.getData();
    // A transport-level failure comes back as a Throwable in the data; it is thrown with code 4.
    if (data instanceof Throwable) {
      throw new SinkerException(4, ((Throwable) data).getMessage());
    }
    return (String) data;
  }
}
