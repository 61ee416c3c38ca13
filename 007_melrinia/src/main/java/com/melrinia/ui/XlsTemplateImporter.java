/*
 * Applies an XML change set of XLS templates to the database under the fixed application name
 * "Thoth". Every delete-item first removes the templates matching its name and version. Every
 * save-item then inserts a new template whose content is Base64-decoded and gunzipped into memory.
 * Each change is logged through SinkerServer.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.DatabaseSession;

import com.melrinia.util.XmlElement;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.XLSTemplate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

public class XlsTemplateImporter {
	
	private static final String APP_NAME = "Thoth";

	public static void applyTemplateChanges(DatabaseSession session, XmlElement changes) throws Exception {
		// сначала удаляются существующие
		for (Enumeration e = changes.elementsNamed("delete-item"); e.hasMoreElements(); ) {
			XmlElement item = (XmlElement) e.nextElement();
			String name = item.getAttribute("name");
			String version = item.getAttribute("version");
			// The placeholders {0}, {1} and {2} are bound to name, version and the fixed
			// application name, so templates of other applications are never deleted.
			ObjectQuery query = new ObjectQuery(XLSTemplate.class,
					"name=={0} && version=={1} && appName=={2}");
			query.setParameter(0, name);
			query.setParameter(1, version);
			query.setParameter(2, APP_NAME);
			session.deleteByQuery(query);
			SinkerServer.logMessage("[XLSTemplatesResponse] : Удален XLS-шаблон: name=" + name
					+ ", version=" + version + ", appName=" + APP_NAME);
		}
		// и потом добавляются новые
		for (Enumeration e = changes.elementsNamed("save-item"); e.hasMoreElements(); ) {
			XmlElement item = (XmlElement) e.nextElement();
			String name = item.getAttribute("name");
			String version = item.getAttribute("version");
			XmlElement contentImage = item.getChild("content");
			XLSTemplate xlsTemplate = new XLSTemplate();
			xlsTemplate.name = name;
			xlsTemplate.version = version;
			xlsTemplate.appName = APP_NAME;
			// The content child's text is Base64 of gzip data; it is fully decompressed in
			// 1024-byte blocks before the entity is built.
			byte[] bytes = Base64Encoder.decode(contentImage.getText());
			GZIPInputStream in = new GZIPInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes)));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try {
				int c = 0;
				byte[] buffer = new byte[1024];
				while ((c = in.read(buffer)) >= 0) {
					os.write(buffer, 0, c);
				}
			} finally {
				in.close();
			}
			xlsTemplate.content = os.toByteArray();
			// All deletes run before any insert, so a name and version listed in both delete-item
			// and save-item ends up as the newly inserted template.
			session.insert(xlsTemplate);
			SinkerServer.logMessage("[XLSTemplatesResponse] : Добавлен XLS-шаблон: name=" + name
					+ ", version=" + version + ", appName=" + APP_NAME);
		}
	}
}
