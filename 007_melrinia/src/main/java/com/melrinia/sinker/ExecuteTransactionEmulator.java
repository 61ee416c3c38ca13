package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransactionExecutor;
import com.melrinia.util.DatabaseSession;
import com.melrinia.util.transaction.Command;

import java.util.Vector;

/**
 * TRANSACTION: runs the request's commands (its context, as BatchRequest sends them) in order
 * through one TransactionExecutor and answers with the executor's results, one per command.
 */
public class ExecuteTransactionEmulator implements RequestHandler {

    public boolean usesClientDb() {
        return false;
    }

    public Response handle(ServiceRequest req) throws ServiceException {
        DatabaseSession clientDb = (DatabaseSession) req.parameters.get("$client_db");
        TransactionExecutor executor = new TransactionExecutor(clientDb, req.service);
        Vector commands = (Vector) req.context;
        for (int i = 0; i < commands.size(); i++) {
            executor.execute((Command) commands.elementAt(i));
        }
        return new Response(req.queryName, executor.getResults(), "list");
    }
}
