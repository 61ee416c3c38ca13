package com.melrinia.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <p/>
 * Класс для генерации исключений возникших во время синхронизации документов на клиенте.
 * Используется для информирования на место создания исключения оперции которая привела к
 * этой ошибке.
 */
public class DocSyncException extends ChainedException
{
   //инкапсулированный класс исключения, для заворачивания в него вложенных исключений

   private Throwable cause;

   /**
    * Контсруктор для генерации DocSyncException
    *
    * @param msg - сообщение нужно подготавливать на месте исключения
    */
   DocSyncException(String msg)
   {
      super(msg);
   }

   /**
    * Контсруктор для генерации DocSyncException, оборачивающий другое, вложенное исключение
    *
    * @param msg - сообщение нужно подготавливать на месте исключения
    * @param thr - вложенное исключение
    */
   DocSyncException(String msg, Throwable thr)
   {
      super(msg);
      cause = thr;
   }

   /**
    * подготовка сообщения об ошибке
    *
    * @return полностью подготовленное сообщение
    */
   public String getMessage()
   {
      if (cause != null)
         return super.getMessage() + " <- " + cause.toString();

      else
         return super.getMessage();
   }

   /**
    * выдача стэка ошибок
    */
   public void printStackTrace()
   {
      if (cause != null)
      {
         // Prints this exception's header without its own stack trace, then the trace of the
         // cause.
         System. err .print(getClass().getName() + ": " +
            super.getMessage() + " <- ");
         cause.printStackTrace();
      }
      else
         super.printStackTrace();
   }

   /**
    * выдача стэка ошибок
    */
   public void printStackTrace(PrintStream s)
   {
      if (cause != null)
      {
         s.print(getClass().getName() + ": " + super.getMessage() + " <- ");
         cause.printStackTrace(s);
      }
      else
         super.printStackTrace(s);
   }

   /**
    * выдача стэка ошибок
    */
   public void printStackTrace(PrintWriter s)
   {
      if (cause != null)
      {
         s.print(getClass().getName() + ": " + super.getMessage() + " <- ");
         cause.printStackTrace(s);
      }
      else
         super.printStackTrace(s);
   }

}
