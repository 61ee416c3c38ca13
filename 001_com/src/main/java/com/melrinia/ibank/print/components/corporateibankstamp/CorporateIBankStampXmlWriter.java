/*
 * Writes a corporate signature stamp component to report XML under the tag corporateIBankStamp,
 * adding one encoded attribute per stamp value. getComponentName supplies the tag and
 * addAttributes the attribute list, both as overrides of AbstractComponentXmlWriter, while the
 * inherited writer field produces the output.
 */
package com.melrinia.ibank.print.components.corporateibankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class CorporateIBankStampXmlWriter extends AbstractComponentXmlWriter<CorporateIBankStampComponent> {

    /**
     * Создает писателя XML-файлов для компонента ЭП
     *
     * @param baseClass Класс компонентов ЭП
     */
    public CorporateIBankStampXmlWriter(Class<CorporateIBankStampComponent> baseClass) {
        // Passes the component class on to the generic writer base unchanged.
        super(baseClass);
    }

    /**
     * Получает тег для компонента ЭП
     *
     * @return Тег для компонента ЭП
     */
    @Override
    protected String getComponentName() {
        // Changing this string changes the tag written for every stamp element.
        return "corporateIBankStamp";
    }

    /**
     * Добавляет атрибуты, специфичные для компонента ЭП
     *
     * @param component Компонент для заполения информации
     * @throws IOException
     */
    @Override
    protected void addAttributes(CorporateIBankStampComponent component) throws IOException {
        // Attributes are written in this order, one per component getter; names reuse the lower
        // camel case property spellings, so key3 here matches KEY_3_PROPERTY.
        writer.addEncodedAttribute("info", component.getInfo());
        writer.addEncodedAttribute("operType", component.getOperType());
        writer.addEncodedAttribute("signTs", component.getSignTs());
        writer.addEncodedAttribute("keyId", component.getKeyId());
        writer.addEncodedAttribute("operId", component.getOperId());
        writer.addEncodedAttribute("ibankSystemDate", component.getIbankSystemDate());
        writer.addEncodedAttribute("docId", component.getDocId());
        writer.addEncodedAttribute("type", component.getType());
        writer.addEncodedAttribute("key", component.getKey());
        writer.addEncodedAttribute("signerName", component.getSignerName());
        writer.addEncodedAttribute("key0", component.getKey0());
        writer.addEncodedAttribute("key1", component.getKey1());
        writer.addEncodedAttribute("signerName1", component.getSignerName1());
        writer.addEncodedAttribute("key2", component.getKey2());
        writer.addEncodedAttribute("signerName2", component.getSignerName2());
        // From key3 on, apart from checkSignsRes and currentTime, these are the values the stamp
        // component declares itself, each with a property constant of the same spelling.
        writer.addEncodedAttribute("key3", component.getKey3());
        writer.addEncodedAttribute("signerName3", component.getSignerName3());
        writer.addEncodedAttribute("printThirdSign", component.getPrintThirdSign());
        writer.addEncodedAttribute("checkSignsRes", component.getCheckSignsRes());
        writer.addEncodedAttribute("currentTime", component.getCurrentTime());
        writer.addEncodedAttribute("customHeader", component.getCustomHeader());
        writer.addEncodedAttribute("validityFrom1", component.getValidityFrom1());
        writer.addEncodedAttribute("validityTo1", component.getValidityTo1());
        writer.addEncodedAttribute("validityFrom2", component.getValidityFrom2());
        writer.addEncodedAttribute("validityTo2", component.getValidityTo2());
        writer.addEncodedAttribute("validityFrom3", component.getValidityFrom3());
        writer.addEncodedAttribute("validityTo3", component.getValidityTo3());
    }
}
