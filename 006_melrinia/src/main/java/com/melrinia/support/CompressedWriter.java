package com.melrinia.support;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Абстрактный класс, который помогает обработать тело ответа.
 */
abstract class CompressedWriter {

    /**
     * Параметры запроса
     */
    protected RequestContext config;

    /**
     * Параметры ответа
     */
    protected Response params;

    /**
     * Тип контента
     */
    protected String contentType;

    /**
     * Конструктор
     * @param config параметры запроса
     * @param params параметры ответа
     */
    protected CompressedWriter(RequestContext config, Response params) {
        this.config = config;
        this.params = params;
    }

    /**
     * Метод, который записывает заголовки ответа.
     * @param out поток вывода
     * @throws IOException ошибка ввода-вывода
     */
    protected void writeBuffered(OutputStream out) throws IOException {
        // The buffer is flushed here so header bytes reach out before the body is written.
        BufferedOutputStream buffOut = new BufferedOutputStream(out);
        buildHeaders().write(buffOut);
        buffOut.flush();
    }

    /**
     * Метод, который строит заголовки ответа.
     * @return заголовки ответа.
     */
    protected Headers buildHeaders() {
        Headers headers = new Headers();
        headers.setEncoding(getEncoding());
        String format = config.properties.getProperty("Format");
        // Any Format other than "gzip" is reported as "zip"; missing Format is reported as "gzip",
        // matching wrapCompression.
        headers.setHeader("Format", format != null && !format.equals("gzip") ? "zip" : "gzip");
        headers.setFileInfo(params.title, params.description);
        headers.setHeader("Content-Type", contentType);
        return headers;
    }

    /**
     * Метод, который оборачивает поток вывода в зависимости от формата ответа компрессию.
     * @param out поток вывода
     * @param format формат ответа
     * @return отформатированный поток вывода
     * @throws IOException ошибка ввода-вывода
     */
    protected OutputStream wrapCompression(OutputStream out, String format) throws IOException {
        // Null or "gzip" gives a GZIP stream; every other value gives raw deflate, in step with
        // the Format header.
        DeflaterOutputStream dos = format == null || format.equals("gzip") ? new GZIPOutputStream(out) :
                new DeflaterOutputStream(out);
        return dos;
    }

    /**
     * Метод, который заносит данные в выходной поток.
     * @param out поток вывода
     * @param body тело ответа
     * @throws IOException ошибка ввода-вывода
     */
    protected abstract void writeBody(OutputStream out, Object body) throws IOException;

    /**
     * Метод, который записывает заголовки и сжатое тело ответа в выходной поток и закрывает его.
     * @param out поток вывода
     * @throws IOException ошибка ввода-вывода
     */
    public void write(OutputStream out) throws IOException {
        try {
            writeBuffered(out);
            // Headers go out uncompressed before the stream is replaced, so only the body is
            // compressed.
            out = wrapCompression(out, config.properties.getProperty("Format"));
            writeBody(out, params.body);
            out.flush();
        } finally {
            // Closes the compressing stream when wrapping succeeded, which finishes the compressed
            // data and closes the underlying stream; if wrapping failed, the original stream is
            // closed.
            out.close();
        }
    }

    /**
     * Метод, который получает кодировку.
     * @return кодировка.
     */
    protected String getEncoding() {
        return config.properties.getProperty("Encoding");
    }

}
