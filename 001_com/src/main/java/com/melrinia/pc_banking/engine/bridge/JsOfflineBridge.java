package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.JsBridge;
import com.melrinia.util.XmlElement;

import java.util.Map;

/**
 * Доступ Java-кода к модулю offline/bridge/jsBridge страницы.
 */
public class JsOfflineBridge implements JsBridge {
    private final WebEngineRequest request;

    public JsOfflineBridge(IJsCaller jsCaller) {
        this.request = new WebEngineRequest(jsCaller);
    }

    /**
     * XML-описание документа: текст, отданный страницей, разобранный в элемент.
     */
    @Override
    public XmlElement getXmlDef(String docName) throws Exception {
        return new XmlElement().parse(request.getResourceAsString("xml", docName));
    }

    @Override
    public Map getResource(String type, String ref) throws Exception {
        return request.getResource(type, ref);
    }

    @Override
    public String getResourceAsString(String type, String ref) throws Exception {
        return request.getResourceAsString(type, ref);
    }

    @Override
    public Map getMeta(String templateId) throws Exception {
        return request.getMeta(templateId);
    }

    @Override
    public Map<String, Object> showExtAuthDialog(String maskId, String mask, Map<String, Object> params) throws Exception {
        return request.showExtAuthDialog(maskId, mask, params);
    }

    @Override
    public Map<String, String> showDbPassDialog(String maskId, String mask) throws Exception {
        return request.showDbPassDialog(maskId, mask);
    }

    @Override
    public boolean showUpdateConfirmDialog() throws Exception {
        return request.showUpdateConfirmDialog();
    }

    @Override
    public void showSplashWorker(String text) throws Exception {
        request.showSplashWorker(text);
    }

    @Override
    public void hideSplashWorker() throws Exception {
        request.hideSplashWorker();
    }

    @Override
    public void finishGeneration() throws Exception {
        request.finishGeneration();
    }
}
