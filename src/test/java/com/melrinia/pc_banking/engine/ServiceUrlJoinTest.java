package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.bridge.ServiceTransportBridge;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.rest.ServiceResponse;
import com.melrinia.sinker.util.DateUtils;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The page's @Path service URLs on the databases the program builds (HandlerDocumentTest's start), where a
 * join between the services and the database layer failed.
 */
class ServiceUrlJoinTest {
    @TempDir
    Path dir;

    /** Runs in the working folder: the page asks for contracts concluded in a period. */
    public static void main(String[] args) {
        try {
            HandlerDocumentTest.start();
            // the schemas Synchronizer.update's check makes at the app's start
            Handler.getIbankDao().createSchema(ContractPayer.class);
            IJeevesDao client = (IJeevesDao) DaoFactory.createDao(IJeevesDao.class, Handler.getClientDatabase());
            Contract contract = new Contract();
            contract.id = 1;
            contract.contractNum = "D-1";
            contract.status = Contract.ACTIVE;
            contract.contractBeginDate = new Date(System.currentTimeMillis() - 86400000L);
            client.insertOrm(contract);
            String from = DateUtils.formatDate(new Date(System.currentTimeMillis() - 3 * 86400000L));
            ServiceResponse found = new ServiceTransportBridge().doRequest("{\"url\":\"protected/services/contracts/filter\","
                    + "\"httpMethod\":\"POST\",\"body\":\"{\\\"beginDate\\\":\\\"" + from + "\\\",\\\"contractStates\\\":[1]}\"}");
            System.out.println("RESULT " + found.isError() + " "
                    + (found.isError() ? found.getData() : ((List<?>) found.getData()).size()));
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    void contractsOfAPeriodAreListed() throws Exception {
        // the period's bounds reach the database as match conditions (com.jeeves.IMatcher)
        String out = HandlerDocumentTest.runChild(dir, ServiceUrlJoinTest.class);
        assertTrue(out.contains("RESULT false 1"), out);
    }
}
