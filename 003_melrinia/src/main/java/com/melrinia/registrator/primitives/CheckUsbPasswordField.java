package com.melrinia.registrator.primitives;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.ObjectContent;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.CryptoHelper;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.XmlElement;

import java.util.Iterator;

/**
 * Кнопочка сохранения для tab Проверки пароля (Check pass ) (НАСТРОЙКИ нового ключа)
 */
public class CheckUsbPasswordField extends USBTest {
    @Override
    public void saveValue() {
        // The open-key action wraps the parent save only; if that save throws, the action stays at
        // TEST_OPEN_KEY.
        RegistrationHelper.setKeyCheckAction("TEST_OPEN_KEY");
        super.saveValue();
        RegistrationHelper.setKeyCheckAction("TEST_KEY");
        // Freezing happens only after a successful save, since an exception skips it.
        CryptoHelper.getInstance().freeze();
    }

    /**
     * Сохранение параметра в записи секции, запись создаётся при отсутствии
     * @param s - секция
     * @param entry - название записи
     * @param vendor - имя параметра
     * @param driver - значение параметра
     * @param library - тип значения
     */
    protected void putKeyStoreParam(ConfigSection s, String entry, String vendor, Object driver, String library){
        // The entry is created and added to the section on first use, so repeated calls update one
        // entry.
        ConfigEntry cert = s.getEntry(entry);
        if (cert==null) {
            cert =new ConfigEntry(entry, new ObjectContent());
            s.addEntry(cert);
        }
        cert.setValue( vendor, driver, library);
    }

    /**
     * Сохраняем результаты проверки ключа в сценарии
     */
    @Override
    protected XmlElement buildSignedRequest(){
        XmlElement xmlElements = super.buildSignedRequest();
        for (Iterator iterElements=xmlElements.getChildren().iterator(); iterElements.hasNext();) {
            XmlElement element = (XmlElement) iterElements.next();
            // Each response child replaces the current content; with several children only the
            // last is kept.
            DefaultContent content = new DefaultContent("TestKey");
            content.add("KEY_ID", (String)element.getValue("identificator"));
            content.add("MESSAGE", (String)element.getValue("message"));
            content.add("SIGNATURE", (String)element.getValue("signature"));
            Scenario.setCurrentContent(content);
        }
        return xmlElements;
    }
}
