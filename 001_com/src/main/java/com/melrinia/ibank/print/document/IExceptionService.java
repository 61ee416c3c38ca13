package com.melrinia.ibank.print.document;

public interface IExceptionService {
    
    /**
     * Создать из сообщения ошибки исключение создания документа
     */
    RuntimeException createException(String message);
    
    /**
     * Wraps the cause in an exception for creating a document.
     */
    RuntimeException createException(Throwable cause);
    
    RuntimeException createException(String message, Throwable cause);
}
