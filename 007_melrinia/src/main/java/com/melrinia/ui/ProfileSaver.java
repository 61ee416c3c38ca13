/*
 * Saves the request context text as the content of the Profile named by PID, in the database
 * returned by SinkerServer.getIbankDb(). If no profile with that name exists, a new one is
 * inserted; otherwise the first match is updated in place under its key. Query or write failures
 * are logged and rethrown as a CanNotSaveClientsProfile ServiceException with the cause attached.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.util.Properties;

public class ProfileSaver
	implements
		RequestHandler
{

	public boolean usesClientDb() {
		return true;
	}

	public Response handle ( ServiceRequest req )
		throws ServiceException
	{
		Properties    params = req.parameters;

		String pid = params.getProperty("PID");

		SinkerServer.logMessage("[ProfileSaver] : pid = "+pid);

		// Only a missing PID is rejected; an empty string is used as a profile name.
		if ( pid == null )
			throw new ServiceException( 4,
				Messages.getMessage("ParamNotFound", "PID"));

		try {

			DatabaseSession sess = SinkerServer.getIbankDb();

			ObjectQuery oq = new ObjectQuery( Profile.class, "name=={0}" );
			oq.setParameter( 0 , pid );

			SortableObjectSet os = sess.query( oq );

			if ( os.size() == 0 ) {
				SinkerServer.logMessage("[ProfileSaver] : creating new profile... = ");
				Profile p = new Profile();
				p.setName( pid );
				p.setContent( req.context.toString() );
				SinkerServer.logMessage("[ProfileSaver] : "+p);
				sess.insert( p );
			}
			else {
				SinkerServer.logMessage("[ProfileSaver] : profile exists... = ");
				Profile p = (Profile)os.getObject(0);
				p.setContent( req.context.toString() );
				SinkerServer.logMessage("[ProfileSaver] : "+p);

				// The update is keyed by the first match's key, so if several profiles share the
				// name, only that one changes.
				sess.update( os.getKey(0), p );
			}

			// On success the response carries an empty object.
			return new Response( req.queryName, "", "object" );
		}
		catch ( ChainedException e ) {
			SinkerServer.logError("ProfileSaver: " + Messages.getMessage("CanNotSaveClientsProfile"), e);
			throw new ServiceException( 4,
				Messages.getMessage("CanNotSaveClientsProfile"), e );
		}
	}
}
