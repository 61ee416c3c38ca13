/*
 * Returns a client profile's stored XML content for the name given in PID. The profile is looked
 * up in the database returned by SinkerServer.getIbankDb, must match exactly once, and is returned
 * parsed as an XmlElement. Query failures are logged and reported as ClientsProfileNotFound with
 * code 4.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

/**
 * Получение данных профиля клиента
 */
public class ProfileLoader implements RequestHandler {

    @Override
    public boolean usesClientDb() {
        return true;
    }

    public Response handle( final ServiceRequest srvReq ) throws ServiceException {

        // PID : имя профиля клиента
        final String pid = srvReq.parameters.getProperty( "PID" );

        // The name is logged before the null check, so a missing PID is logged as "null".
        SinkerServer.logMessage( "[ProfileLoader] : pid=" + pid );

        if ( pid == null ) {
            throw new ServiceException( 4
                                      , Messages.getMessage( "ParamNotFound", "PID" )
                                      );
        }

        SortableObjectSet profiles = null;

        try {
            profiles = SinkerServer.getIbankDb().query( new ObjectQuery( Profile.class, "name=={0}" ).setParameter( 0, pid ) );

            // Both zero matches and duplicate names are treated as not found.
            if ( profiles.size() != 1 ) {
                throw new ServiceException( 4,
                                            Messages.getMessage( "ClientsProfileNotFound" ) );
            }

            final Profile profile = (Profile)profiles.getObject( 0 );

            // The content is parsed in full so the reply carries an XML tree rather than the raw
            // text.
            XmlElement rc = new XmlElement().parse( profile.getContent() );

            SinkerServer.logMessage( "[ProfileLoader] : " + profile );

            return new Response( srvReq.queryName, rc, "object" );
        }
        catch (ChainedException e) {
            // Storage errors are reported with the same not-found message as a missing profile,
            // keeping the cause for the log.
            SinkerServer.logError("ProfileLoader: " + Messages.getMessage("ClientsProfileNotFound"), e);

            throw new ServiceException(4,
                                     Messages.getMessage("ClientsProfileNotFound"), e);
        }
    }
}
