/*
 * Runs each CommandMessage in the request data, in order, through one TransactionExecutor built
 * from the request type and parameters. It then returns the executor's collected results as an
 * "object" response, and it reports itself as not reusable.
 */
package com.melrinia.sinker;

import com.melrinia.util.CommandMessage;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;

import java.util.Vector;

public class ObjectLoader implements DataLoader {

    @Override
    public boolean isReusable() {
        return false;
    }

    /**
     * Загрузить данные объекта для сервиса.
     * @param r - объект запроса, параметры (если они есть) берутся оттуда же.
     */
    @Override
    public ServiceResponse load(ServiceRequest3 r) throws SinkerException {


        // Each call builds its own executor, so results from separate calls are not mixed.
        final TransactionExecutor transactionExecutor = new TransactionExecutor(r.type, r.params);
        final Vector vector = (Vector)r.data;
        for (int i = 0; i < vector.size(); i++) {
            transactionExecutor.executeTransaction(((CommandMessage)vector.elementAt(i)));
        }

        Vector response = transactionExecutor.getResults();
        return new ServiceResponse(r.uid, response, "object");
    }



}
