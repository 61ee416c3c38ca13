/*
 * Answers a clients-list request by putting Handler.getClients() into a ClientsQuery with an empty
 * "Filter" entry, logging the query and returning it as a "list" response.
 */
package com.melrinia.sinker;

import com.melrinia.document.DefaultContent;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;

public class ClientsListLoader implements RequestHandler
{

  @Override
  public boolean isSafeToRetry() { return true; }

  @Override
  public Response handle(RequestContext context) throws SinkerException
  {
	  ClientsQuery q = new ClientsQuery();
	  q.filter = new DefaultContent("");
	  q.filter.add("Filter", "");
	  q.clients = Handler.getClients();
	  
	  Handler.writeLog("[GetClientsList] : Получен список клиентов: " + q);
	  return new Response(context.requestId, q, "list");
  }
}
