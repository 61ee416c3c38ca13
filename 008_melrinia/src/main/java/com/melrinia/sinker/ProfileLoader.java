/*
 * Answers a request with the stored Profile whose name equals the PID property, returning only its
 * content in a ContentContainer inside an object Response. A missing PID, a query that finds zero
 * or several profiles, and a database error all end in a SinkerException with code 4 and the
 * ClientsProfileNotFound message.
 */
package com.melrinia.sinker;

import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.crl.Response;
import com.melrinia.crl.ContentContainer;
import com.melrinia.util.ObjectQuery;
import com.melrinia.crl.Messages;
import com.melrinia.crl.Request;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.sinker.core.Profile;

class ProfileLoader implements RequestHandler
	{
	@Override
	public boolean isCacheable()
		{
		// The handler only reads the database and writes log lines, so repeated requests for the
		// same PID may be answered from a cache.
		return true;
		}
	
    @Override
    public Response processRequest(
        Request request
        ) throws SinkerException
        {
        String pid = request.properties.getProperty("PID");
        Handler.writeLog("[ProfileLoader] : pid=" + pid);
        if (pid == null)
        	{
        	throw new SinkerException(
				4, Messages.getMessage("ParamNotFound", "PID")
				);
        	}

        try
        	{
        	DatabaseConnection db = Handler.getMainDatabase();
        	SortableObjectSet result = db.query(
				new ObjectQuery(Profile.class, "name=={0}").setParameter(0, pid)
				);
        	// Exactly one match is required, so two profiles with the same name are rejected just
        	// like a missing one.
        	if (result.size() != 1)
        		{
        		throw new SinkerException(
					4,
					Messages.getMessage("ClientsProfileNotFound")
					);
        		}

			Profile profile = (Profile) result.get(0);

			ContentContainer resultContainer = new ContentContainer();
			// The reply carries only the profile's content, never the Profile object itself.
			resultContainer.setContent(profile.content);

       	Handler.writeLog("[ProfileLoader] : profile.name=" + profile.name);
       	Handler.writeLog("[ProfileLoader] : profile.content=" + profile.content);

	        return new Response(
				request.id, resultContainer, "object"
				);
        	}
        catch (DocSyncException e)
        	{
        	// The query error is logged and also kept as the cause of the rethrown exception.
        	Handler.writeLog("ProfileLoader: " + Messages.getMessage("ClientsProfileNotFound"), e);

        	throw new SinkerException(4,
        					Messages.getMessage("ClientsProfileNotFound"),
                            e);
        	}
        }
	}
