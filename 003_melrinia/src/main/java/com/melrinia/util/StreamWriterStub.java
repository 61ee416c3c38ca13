package com.melrinia.util;

import java.io.OutputStream;

/**
 * Класс обработчика, который не записывает полезную
 * информацию запроса в поток ответа.
 *
 */
class StreamWriterStub extends AbstractCompressedWriter
{
    /**
     * Создает обработчик.
     *
     * @param request  запрос
     * @param response ответ
     */
    public StreamWriterStub(final ServiceRequest3 request,
                            final ServiceResponse response) {
        // Keeps the request and response handling of the base class and writes no body.
        super(request, response);
    }

    /**
     * Обработка полезной информации запроса.
     * В данном обработчике эта реализация отсутствует.
     *
     * @param out  выходной поток
     * @param data данные, пришедшие вместе с запросом
     */
    @Override
    protected void writePayload(final OutputStream out,
                                final Object data)  {
    }

}
