package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Подключение к хосту по сокету и управление его потоками
 */
public class SocketWrapper {
    /**
     * Соединение с сервером по сокету
     */
    private Socket socket = null;

    /**
     * Поток ввода
     */
    private InputStream input = null;

    /**
     * Поток вывода
     */
    private OutputStream output = null;

    /**
     * Создание обертки над сокетом
     *
     * @param socket сокет соединения
     */
    SocketWrapper(Socket socket) {
        this.socket = socket;
    }

    /**
     * Получение входного потока
     *
     * @return входной поток
     * @throws IOException при ошибке получения потока от сокета
     */
    public InputStream getInputStream() throws IOException {
        // Streams are fetched lazily and cached, so repeated calls return the same instance.
        if(input == null) {
            input = socket.getInputStream();
        }
        return input;
    }

    /**
     * Получение выходного потока
     *
     * @return выходной поток
     * @throws IOException при ошибке получения потока от сокета
     */
    public OutputStream getOutputStream() throws IOException {
        if(output == null) {
            output = socket.getOutputStream();
        }
        return output;
    }

    /**
     * Закрытие соединения
     *
     * @throws IOException при ошибке закрытия соединения
     */
    public void close() throws IOException {
        // Only streams that were actually requested are closed, and the socket is closed last.
        if(input != null) {
            input.close();
        }
        if(output != null) {
            output.close();
        }
        socket.close();
    }

    /**
     * Установка опции TCP NODELAY
     *
     * @param value значение опции
     * @throws SocketException ошибка установки значения
     */
    public void setTcpNoDelay(boolean value) throws SocketException {
        // A boolean setting passed straight through to the underlying socket.
        socket.setTcpNoDelay(value);
    }

    /**
     * Установка дополнительной опции
     *
     * @param value значение опции
     */
    public void setOption(boolean value) {
        ((SecureSocket)socket).setAutoStart(value);
    }

    /**
     * Запуск сессии защищенного сокета
     *
     * @throws IOException при ошибке запуска сессии
     */
    public void flush() throws IOException {
        ((SecureSocket)socket).startSession();
    }
}
