/*
 * Saves a profile keyed by the PID parameter in the main database. It queries Profile records by
 * name. When none matches, it inserts a new profile holding the request data as text. Otherwise it
 * overwrites the content of the first match and updates that record by its stored id. The response
 * body is empty, and storage errors become CanNotSaveClientsProfile.
 */
package com.melrinia.sinker;

import com.melrinia.support.DocQuery;
import com.melrinia.support.DocStorage;
import com.melrinia.support.IconFactory;
import com.melrinia.support.ProcessingException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;
import com.melrinia.sinker.core.Profile;

class ProfileSaver implements RequestHandler
{  
  @Override
  public boolean isSafeToRetry() { return true; }

  @Override
  public Response handle(RequestContext context) throws SinkerException
  {
    String pid = context.params.getProperty("PID");
    Handler.writeLog("[ProfileSaver] : pid = " + pid);
    
    // PID is logged before this check, so a missing PID still leaves a "pid = null" log line.
    if(pid == null) throw new SinkerException(4, IconFactory.getMessage("ParamNotFound", "PID"));

    try
    {
      DocStorage database = Handler.getMainDatabase();
      SortableObjectSet queryResult = database.query(new DocQuery(Profile.class, "name=={0}").setParam(0, pid));
      if(queryResult.size() == 0)
      {
    	  Handler.writeLog("[ProfileSaver] : creating new profile... = ");
      	Profile profile = new Profile();
      	profile.name = pid;
      	// The request data is stored through toString, so the text form of the data object is what
      	// gets saved. That content is also written to the log in full.
      	profile.content = context.data.toString();
      	
      	Handler.writeLog("[ProfileSaver] : profile.name=" + profile.name);
    	  Handler.writeLog("[ProfileSaver] : profile.content=" + profile.content);
           
        database.insert(profile);
      }
      else
      {
    	  Handler.writeLog("[ProfileSaver] : profile exists... = ");
    	  
        // If several profiles share the name, only the first result is changed; getId(0) keeps the
        // update on that same record.
        Profile profile = (Profile)queryResult.get(0);

        profile.content = context.data.toString();

        Handler.writeLog("[ProfileSaver] : profile.name=" + profile.name);
  	  Handler.writeLog("[ProfileSaver] : profile.content=" + profile.content);

        database.update(queryResult.getId(0), profile);
      }
      return new Response(context.requestId, "", "object");
    }
    catch(ProcessingException e)
    {
      // Only ProcessingException from the storage calls is mapped to a SinkerException here; other
      // exceptions pass through unchanged.
      Handler.writeLog("ProfileSaver: " + IconFactory.getMessage("CanNotSaveClientsProfile"), e);
      throw new SinkerException(4, IconFactory.getMessage("CanNotSaveClientsProfile"), e);
    }
  }
}
