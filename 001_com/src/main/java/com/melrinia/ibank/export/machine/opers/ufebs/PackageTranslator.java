/*
 * Writes one package as one XML entry in a shared ZIP stream, using the preparer that matches the
 * package type to turn maps into tags. beginTranslation opens a named entry and writes the root
 * tag, translate appends one message tag per record, and endTranslation closes the document and
 * the entry. Calls must run in that order, begin, any number of translate, then end. The stream is
 * shared with the caller, and putNextEntry starts a new entry, so translations on one stream must
 * not interleave.
 */
package com.melrinia.ibank.export.machine.opers.ufebs;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.ufebs.preparers.IPackagePreparer;
import com.melrinia.ibank.export.machine.opers.ufebs.preparers.PreparersFactory;
import com.melrinia.ibank.export.machine.opers.ufebs.writers.UfebsOutputWriter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Вспомогательный класс для формирования файлов по стандарту УФЭБС,
 * управления созданием ZIP-файла, а также для формирования имени выходного файла.
 */
public class PackageTranslator {
    /** Выходной поток (архив). */
    private final ZipOutputStream zipOutputStream;
    /** Писатель в выходной поток, формирующий файл. */
    private final UfebsOutputWriter outputWriter;
    /** Тип пакета. */
    private final PackageType packageType;
    /** Формирователь тегов. */
    private final IPackagePreparer packagePreparer;
    
    PackageTranslator(ZipOutputStream zipOutputStream, PackageType packageType) {
        this.zipOutputStream = zipOutputStream;
        // The writer wraps the same ZIP stream, so tags go into whichever entry is currently open.
        this.outputWriter = new UfebsOutputWriter(zipOutputStream);
        this.packageType = packageType;
        this.packagePreparer = PreparersFactory.getTranslator(packageType);
    }

    public void beginTranslation(Map<String, String> mainMap, String loginName, long edNo) throws IOException {
        // The entry name is login_date_TYPE_account.xml, where BD is read as dd.MM.yyyy and
        // rewritten as ddMMyy, and AC is the header account.
        ZipEntry zipEntry = new ZipEntry(MessageFormat.format("{0}_{1}_{2}_{3}.xml", loginName,
                MachineExportUtils.formatDate(mainMap.get("BD"), "dd.MM.yyyy", "ddMMyy"), 
                packageType.name(), mainMap.get("AC")));
        zipOutputStream.putNextEntry(zipEntry);
        // The root tag goes out only after putNextEntry, so it lands inside this package's entry.
        outputWriter.begin(packagePreparer.createRootTag(mainMap, edNo));        
    }
    
    public void translate(Map<String, String> data) throws IOException {
        outputWriter.write(packagePreparer.createMessageTag(data));
    }
    
    public void endTranslation() throws IOException {
        outputWriter.end();
        // The writer is ended before closeEntry so that any closing output still goes into this
        // entry.
        zipOutputStream.closeEntry();
    }
}
