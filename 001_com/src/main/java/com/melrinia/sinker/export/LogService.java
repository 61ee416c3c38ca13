/*
 * Passes each error reported by the print library, message and cause unchanged, to the engine log.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.document.ILogService;
import com.melrinia.pc_banking.engine.Handler;

public class LogService implements ILogService
{
    @Override
    public void logError(String msg, Throwable e)
    {
        Handler.writeLog(msg, e);
    }
}
