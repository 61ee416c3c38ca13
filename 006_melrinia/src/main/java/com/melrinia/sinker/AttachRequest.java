/*
 * Holds the parsed parameters of an attachment request together with the AttachHandler that
 * created it. The constructor reads the client storage, the client id (CLIENTID before
 * SUBCLIENTID), the name, the size and the document id, and rejects an empty name or a non-numeric
 * DOC_ID.
 */
package com.melrinia.sinker;

import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;

import java.math.BigInteger;
import java.util.Properties;

class AttachRequest
{
  final AttachHandler owner;
  Long docId;
  String name;
  int size;
  DocStorage clientDb;
  BigInteger clientId;

  AttachRequest(AttachHandler owner, Properties params) throws SinkerException
  {
    this.owner = owner;

    clientDb = (DocStorage) params.get("$client_db");
    
    Object clientId_str = params.get("CLIENTID");
    if(clientId_str == null)
    	clientId_str = params.get("SUBCLIENTID");
    clientId = new BigInteger(clientId_str.toString());
    	

    name = params.getProperty("NAME");
    // A null NAME passes; only an empty string is rejected.
    if(name != null && name.length() == 0)
      throw new SinkerException(4, IconFactory.getMessage("AttachNameNotFound"));

    // SIZE is parsed without a catch, so a missing or non-numeric value leaves as a
    // NumberFormatException rather than a SinkerException.
    size = Integer.parseInt(params.getProperty("SIZE"));

    try
    {
      docId = new Long(params.getProperty("DOC_ID"));
    }
    catch(NumberFormatException e) {
      throw new SinkerException(4, IconFactory.getMessage("DocBadID", params.getProperty("DOC_ID")));
    }
  }
}
