/*
 * Turns db/claddr.tmp into the address database db/claddr.odb during an update. doWork first
 * removes any old claddr.odb, then isOdbFile checks the tmp file's first byte. A file already in
 * database form is just renamed. Anything else is read as windows-1251 XML by createNewCladdrOdb,
 * which creates the database and its seven schemas and hands the claddrNames and claddrObjects
 * sections to fillCladdrNames and fillCladdrObjects. Those two share the XML reader with the
 * caller and must leave it on their section's end tag.
 */
package com.melrinia.sinker.update.exec;

import serial.ObjectDatabaseStore;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.core.CladdrCity;
import com.melrinia.sinker.core.CladdrDistrict;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.core.CladdrObjectType;
import com.melrinia.sinker.core.CladdrRegion;
import com.melrinia.sinker.core.CladdrSettlement;
import com.melrinia.sinker.core.CladdrStreet;
import com.melrinia.sinker.core.CladdrVersionInfo;
import com.melrinia.sinker.update.UpdateUtils;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import org.apache.commons.lang.StringUtils;
import com.melrinia.util.log.TraceLog;
import com.jeeves.DatabaseAdmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class PrepareCladdrDatabase implements IAction {

    public PrepareCladdrDatabase() {
    }

    @Override
    public ActionResult doWork(ActionContext ctx, ActionFlow flow) throws Exception {
        AppStore store = flow.getAppStore();
        TraceLog log = flow.getLog();
        log.write("Проверка необходимости конвертации базы адресов claddr");

        File claddrDbTmp = store.getAppFile("db/claddr.tmp");

        if(!claddrDbTmp.exists()) {
            return new ActionResult(ActionResultState.AR_CANCEL, "База claddr не найдена, обработка пропущена.");
        }

        File claddrOdb = store.getAppFile("db/claddr.odb");
        if(claddrOdb.exists()) {
            log.write("Удаление устаревшей базы claddr.odb");
            // The old file has to be gone before the rename below, since Files.move without a
            // replace option fails when the target exists.
            claddrOdb.delete();
        }
        if(isOdbFile(claddrDbTmp)) {
            log.write("Найдена база claddr.tmp, конвертация не требуется, база переименована в claddr.odb");
            Files.move(claddrDbTmp.toPath(), claddrDbTmp.toPath().resolveSibling("claddr.odb"));
        }else {
            log.write("Найдена база claddr.tmp, начинается конвертация в claddr.odb");
            createNewCladdrOdb(claddrDbTmp, log);
            log.write("Создание базы завершено. Удаление файла с xml-описанием базы");
            // The XML file is deleted only after the build returns; if parsing throws, claddr.tmp
            // stays and the next run deletes the partial claddr.odb and converts again.
            if(!claddrDbTmp.delete()) {
                throw new RuntimeException("Невозможно удалить файл claddr.tmp.");
            }
        }
        return new ActionResult(ActionResultState.AR_OK, "База claddr.odb успешно создана");
    }

    /**
     * An empty file gives a read count of -1 and ends in IllegalStateException rather than a false
     * result.
     */
    private boolean isOdbFile(File claddrDbTmp) throws IOException {
        try(InputStream is = new FileInputStream(claddrDbTmp)) {
            byte[] firstByte = new byte[1];
            int readCount = is.read(firstByte);

            if(readCount != 1) {
                throw new IllegalStateException("Ошибка чтения файла claddr.tmp. Возможно, файл поврежден.");
            }

            String firstChar = new String(firstByte);
            return "J".equals(firstChar);
        }
    }

    private void createNewCladdrOdb(File claddrDbTmp, TraceLog log) throws Exception {
        Path tempPath = claddrDbTmp.toPath();
        Path odbPath = tempPath.resolveSibling("claddr.odb");

        String url = odbPath.toString();
        DatabaseAdmin admin = ObjectDatabaseStore.getDatabaseAdmin(url);

        try(InputStream fileInputStream = new FileInputStream(claddrDbTmp)) {
            log.write("Создание базы из xml-описания");
            // The database is created and every schema is registered before any object is stored;
            // admin is closed in the finally block even when parsing fails.
            admin.create();

            log.write("Создание claddr-схем.");
            Class[] classes = new Class[]{CladdrVersionInfo.class, CladdrObjectType.class, CladdrRegion.class,
                CladdrDistrict.class, CladdrCity.class, CladdrSettlement.class, CladdrStreet.class};

            for(Class clazz: classes) {
                admin.createSchema(clazz);
            }

            XMLInputFactory xif = XMLInputFactory.newInstance();
            // Coalescing merges adjacent text into one event, and external entities are switched
            // off so the reader loads nothing outside the file; the encoding is passed explicitly.
            xif.setProperty(XMLInputFactory.IS_COALESCING, true);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(fileInputStream, "windows-1251");

            while(xsr.next() != XMLStreamReader.END_DOCUMENT) {
                if(xsr.getEventType() == XMLStreamReader.START_ELEMENT) {
                    String eleName = xsr.getLocalName();
                    Map<String, String> attrs = UpdateUtils.getAttributesMap(xsr);
                    switch(eleName) {
                        case "claddr":
                            // A missing version attribute makes parseInt throw
                            // NumberFormatException, which aborts the whole conversion.
                            int version = Integer.parseInt(attrs.get("version"));
                            CladdrVersionInfo versionInfo = new CladdrVersionInfo(version);
                            admin.store(versionInfo);
                            break;
                        case "claddrNames":
                            // nextTag moves from the section's start tag to its first child tag,
                            // or straight to its end tag when the section is empty, which is the
                            // position the fill methods expect; they return on the section end tag
                            // and the outer next() then moves past it.
                            xsr.nextTag();
                            fillCladdrNames(xsr, admin);
                            break;
                        case "claddrObjects":
                            xsr.nextTag();
                            fillCladdrObjects(xsr, admin);
                            break;
                    }

                }
            }

        } finally {
            admin.close();
        }
    }

    private void fillCladdrNames(XMLStreamReader xsr, DatabaseAdmin admin) throws Exception {
        // Loops until the reader sits on a tag named claddrNames, which here can only be the
        // section's end tag because its start was already passed. nextTag skips whitespace and the
        // children's end tags.
        while(!"claddrNames".equals(xsr.getLocalName())) {
            //заполняем типы
            if(xsr.getEventType() == XMLStreamReader.START_ELEMENT) {
                Map<String, String> attrs = UpdateUtils.getAttributesMap(xsr);
                int id = Integer.parseInt(attrs.get("id"));
                // Every child start tag, whatever its name, becomes one type: id="5"
                // abbrev_name="a" name="b" gives CladdrObjectType(5, "a", "b").
                CladdrObjectType type = new CladdrObjectType(id, attrs.get("abbrev_name"), attrs.get("name"));
                admin.store(type);
            }
            xsr.nextTag();
        }
    }

    private void fillCladdrObjects(XMLStreamReader xsr, DatabaseAdmin admin) throws Exception {
        String eleName;
        // Nested elements are handled in plain document order, so a street inside a city is stored
        // the same way as one at the top level.
        while(!("claddrObjects".equals(eleName = xsr.getLocalName()))) {
            //заполняем объекты
            if(xsr.getEventType() == XMLStreamReader.START_ELEMENT) {
                Map<String, String> attrs = UpdateUtils.getAttributesMap(xsr);
                String sCode = attrs.get("code");
                String sType = attrs.get("type");
                // Elements without code or type are skipped; the nextTag before continue replaces
                // the one at the loop end, so the reader advances exactly once.
                if(StringUtils.isEmpty(sCode) || StringUtils.isEmpty(sType)) {
                    xsr.nextTag();
                    continue;
                }
                long code = Long.parseLong(sCode);
                int type = Integer.parseInt(sType);
                String name = attrs.get("name");
                String index = attrs.get("post_index");
                String sChilds = attrs.get("childs");
                // A missing childs attribute means 0, and a value outside -128..127 makes
                // Byte.valueOf throw. For example, a city tag with code="77" type="3" name="N"
                // childs="12" and no post_index gives CladdrCity(77, 3, "N", null, 12).
                byte childs = sChilds == null ? 0 : Byte.valueOf(sChilds);
                CladdrObject obj;
                eleName = xsr.getLocalName();
                if("region".equals(eleName)) {
                    obj = new CladdrRegion(code, type, name, index, childs);
                } else if("district".equals(eleName)) {
                    obj = new CladdrDistrict(code, type, name, index, childs);
                } else if("city".equals(eleName)) {
                    obj = new CladdrCity(code, type, name, index, childs);
                } else if("settlement".equals(eleName)) {
                    obj = new CladdrSettlement(code, type, name, index, childs);
                } else if("street".equals(eleName)) {
                    // Streets are built without a childs count.
                    obj = new CladdrStreet(code, type, name, index);
                } else {
                    // Tags with any other name are skipped in the same way as incomplete ones.
                    xsr.nextTag();
                    continue;
                }

                admin.store(obj);
            }
            xsr.nextTag();
        }
    }
}
