package com.melrinia.sinker;

import com.melrinia.util.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.util.XmlElement;
import com.melrinia.sinker.core.Profile;

class ProfileLoader implements DataLoader {
	
	/**
	 * Объект можно использовать повторно.
	 * @return значение <b>true</b>
	 */
	public boolean isReusable() {
		return true;
	}
	
	/**
	 * Загружает из БД запрошенный профиль и формирует ответ на данный запрос данных.
	 * @param request объект запроса данных. Здесь от запроса необходим PID.
	 * @return объект ответа с загруженным профилем.
	 * @exception SinkerException ошибка при выполнении запроса данных.
	 */
	public ServiceResponse load(ServiceRequest3 request) throws SinkerException {
		String pid = request.params.getProperty("PID");
		
		Handler.writeLog("[ProfileLoader] : pid=" + pid);
		
		// Without a PID the request is rejected with error code 4.
		if (pid == null) {
			throw new SinkerException(4, Messages.getMessage("ParamNotFound", "PID"));
		}
		
		try {
			SortableObjectSet profiles = Handler.getMainDatabase().query
				(new ObjectQuery(Profile.class, "name=={0}").setParameter(0, pid));
			
			// The name must match exactly one profile. Zero matches or several matches are both
			// reported as "profile not found".
			if (profiles.size() != 1) {
				throw new SinkerException(4, Messages.getMessage("ClientsProfileNotFound"));
			}
			
			Profile p = (Profile)profiles.getObject(0);
			
			XmlElement rootElement = new XmlElement();
			
			// The stored content must parse as XML. The full content is written to the log below.
			rootElement.parse(p.content);
			
			Handler.writeLog("[ProfileLoader] : profile.name=" + p.name);
			Handler.writeLog("[ProfileLoader] : profile.content=" + p.content);
			
			return new ServiceResponse(request.uid, rootElement, "object");
		}
		catch (DocSyncException e) {
			Handler.writeLog("ProfileLoader: " + Messages.getMessage("ClientsProfileNotFound"), e);
			throw new SinkerException(4, Messages.getMessage("ClientsProfileNotFound"), e);
		}
	}
}
