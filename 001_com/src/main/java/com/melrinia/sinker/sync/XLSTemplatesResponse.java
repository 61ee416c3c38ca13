/*
 * Applies a server response to the local store of XLS templates. First, every "delete-item" child
 * removes a template by name and version. Then every "save-item" child inserts a new template
 * whose content arrives as Base64 text of GZIP-compressed bytes. All templates are deleted and
 * inserted under the single application name in APP_NAME. Because deletions run first, an item
 * that is both deleted and saved in one response is removed and then inserted again.
 */
package com.melrinia.sinker.sync;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.ui.Base64Encoder;
import com.melrinia.util.XmlElement;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

public class XLSTemplatesResponse {
    /**
     * This single application name is the one every template is deleted and inserted under.
     */
    private static final String APP_NAME = "Thoth";

    public static void processXLSTemplates(IJeevesDao dao, XmlElement parent) throws Exception {
        XLSTemplate xlsTmpl;
        // Обработка удаленных xls-шаблонов
        Enumeration itemDeleteEnum = parent.getNodes("delete-item");

        // Each delete-item needs only its name and version attributes; no content is read.
        while (itemDeleteEnum.hasMoreElements()) {
            XmlElement item = (XmlElement) itemDeleteEnum.nextElement();
            String name = item.getStringAttribute("name");
            String version = item.getStringAttribute("version");
            dao.deleteXlsTemplate(name, version, APP_NAME);

            Handler.writeLog("[XLSTemplatesResponse] : Удален XLS-шаблон: name="+name+", version="+version+", appName="+APP_NAME);
        }

        // Обработка добавленных xls-шаблонов
        Enumeration itemSaveEnum = parent.getNodes("save-item");

        while (itemSaveEnum.hasMoreElements()) {
            XmlElement item = (XmlElement) itemSaveEnum.nextElement();
            String name = item.getStringAttribute("name");
            String version = item.getStringAttribute("version");
            XmlElement contentElem = item.getSingleNode("content");
            xlsTmpl = new XLSTemplate();
            xlsTmpl.name = name;
            xlsTmpl.version = version;
            xlsTmpl.appName = APP_NAME;
            // The content text is Base64-decoded and then gunzipped in memory; the decompressed
            // bytes become the stored template.
            byte[] data = Base64Encoder.decode(contentElem.getContent());
            GZIPInputStream in = new GZIPInputStream(new BufferedInputStream(
                    new ByteArrayInputStream(data)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                byte[] buffer = new byte[1024];
                int len = 0;

                // read returns -1 at the end of the decompressed data; the >= 0 test means a
                // zero-length read just loops again.
                while ((len = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }

            // The whole decompressed template is held in memory as one byte array before the
            // insert.
            xlsTmpl.content = out.toByteArray();
            dao.insertOrm(xlsTmpl);

            Handler.writeLog("[XLSTemplatesResponse] : Добавлен XLS-шаблон: name=" + name + ", version=" + version + ", appName=" + APP_NAME);
        }
    }
}
