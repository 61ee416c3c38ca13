/*
 * Wraps an IJsCaller with one method per JavaScript entry point and turns the string replies into
 * Java values. Definition, meta, splash and finish requests use synchronous calls. The dialogs use
 * asynchronous calls that block the caller until the JavaScript side answers. JSON replies are
 * parsed into maps through OfflineUtils.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.OfflineUtils;
import org.apache.commons.lang.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Обёртка для вызова функций у JS.
 */
class WebEngineRequest {
    private final IJsCaller jsCaller;

    WebEngineRequest(IJsCaller jsCaller) {
        this.jsCaller = jsCaller;
    }

    /**
     * Получение описания ресурса из JS.
     */
    Map getResource(String type, String uri) throws Exception {

        return parseResponse(
                getResourceAsString(type, uri)
        );
    }

    String getResourceAsString(String type, String uri) throws Exception {

        // A null or empty type falls back to "documentBrowser".
        if (StringUtils.isEmpty(type)) {
            type = "documentBrowser";
        }
        return jsCaller.callJsFunction("getDefinition", type, uri);
    }

    /**
     * Получение информации о шаблоне.
     */
    Map getMeta(String templateId) throws Exception {

        return parseResponse(
                jsCaller.callJsFunction("getDocumentMeta", templateId)
        );
    }

    /**
     * Отображения диалога доп. аутентификации.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> showExtAuthDialog(String maskId, String mask, Map<String, Object> params) throws Exception {

        // The params map is passed to JavaScript as is; the call returns only after the dialog
        // invokes its callback.
        String response = jsCaller.callAsyncJsFunction("showExtAuthDialog", maskId, mask, params);
        return parseResponse(response);
    }

    /**
     * Отображения диалога пароля от отдельной базы.
     */
    Map<String, String> showDbPassDialog(String maskId, String mask) throws Exception {

        String response = jsCaller.callAsyncJsFunction("showDbPassDialog", maskId, mask);
        return parseResponse(response);
    }

    /**
     * Подтверждение запуска обновления приложения.
     *
     * @return true если подтверждено.
     */
    boolean showUpdateConfirmDialog() throws Exception {
        String response = jsCaller.callAsyncJsFunction("showUpdateConfirmDialog");
        // Boolean.valueOf gives true only for "true" in any letter case; a null or any other reply
        // means not confirmed.
        return Boolean.valueOf(response);
    }

    void showSplashWorker(String text) throws Exception {
        jsCaller.callJsFunction("showSplashWorker", text);
    }

    void hideSplashWorker() throws Exception {
        jsCaller.callJsFunction("hideSplashWorker");
    }

    /**
     * Сгенерировать из объекта-ответа json объект.
     */
    @SuppressWarnings("unchecked")
    private Map parseResponse(Object str) throws IOException {
        // The reply must be JSON text describing an object; it is converted with toString before
        // parsing.
        return OfflineUtils.parseObject(str.toString(), Map.class);
    }

    /**
     * Закончить генерацию ключа.
     */
    void finishGeneration() throws Exception {
        jsCaller.callJsFunction("finishGeneration");
    }
}
