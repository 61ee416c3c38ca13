/*
 * Returns the profile named by the PID parameter as an XML element called "profile". The client
 * database is searched first. Only when it has no match is the main database searched, and there
 * exactly one match is required. Database failures become a SinkerException carrying
 * ClientsOfflineProfileNotFound.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.Profile;
import com.melrinia.util.DatabaseConnection;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;

import java.util.Properties;

public class OfflineProfileLoader implements DataLoader {
	
	@Override
	public boolean isReusable() {
		return true;
	}
	
	@Override
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		
		Properties params = request.params;
		
		DatabaseConnection clientDatabase = (DatabaseConnection)params.get("$client_db");
		
		String pid = params.getProperty("PID");
		Handler.writeLog("[OfflineProfileLoader] : pid=" + pid);
		
		// PID is logged before this check, so a null PID still shows up in the log.
		if (pid == null) throw new SinkerException(4, Messages.getMessage("ParamNotFound", "PID"));
		
		try {		    
		    Handler.writeLog("[OfflineProfileLoader] : Handler.getClientDatabase() = " + clientDatabase);
			SortableObjectSet result = clientDatabase.query(new ObjectQuery(Profile.class, "name=={0}").setParameter(0, pid));
			Profile offlineProfile = null;
			// The client database accepts any number of matches and uses the first one.
			if (result.size() == 0) {
			    SortableObjectSet result2 = Handler.getMainDatabase().query(new ObjectQuery(Profile.class, "name=={0}").setParameter(0, pid));
			    Handler.writeLog("[OfflineProfileLoader] : Получили " + result2.size() + " объект(ов) Profile из iBank.odb");
			    // In the main database zero or two matches both fail with ClientsProfileNotFound.
			    if (result2.size() != 1) throw new SinkerException(4, Messages.getMessage("ClientsProfileNotFound"));
			    offlineProfile = (Profile)result2.getObject(0);
			} else {
			    offlineProfile = (Profile)result.getObject(0);
			}
			
	        XmlElement xe = new XmlElement();
	        xe.setContent(offlineProfile.content);
	        xe.setName("profile");
	        
	        Handler.writeLog("[OfflineProfileLoader] : offlineProfile.name=" + offlineProfile.name);
	        Handler.writeLog("[OfflineProfileLoader] : offlineProfile.content=" + offlineProfile.content);
	        
	        // The response body is the XmlElement itself, of kind "object".
	        return new ServiceResponse(request.uid, xe, "object");
		} catch (DocSyncException ex) {
		    Handler.writeLog("OfflineProfileLoader: " + Messages.getMessage("ClientsOfflineProfileNotFound"), ex);
			throw new SinkerException(4, Messages.getMessage("ClientsOfflineProfileNotFound"), ex);
		}
	}
}
