package com.melrinia.sinker.services.impl.contract;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jeeves.IMatcher;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.contract.model.ContractListRequest;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import org.junit.jupiter.api.Test;

/** The contract list's period filter as the helper hands it to the client DAO. */
class ContractServiceHelperTest {

    @Test
    void oneDayPeriodKeepsContractsInForceOnThatDay() throws Exception {
        IMatcher[] period = new IMatcher[2];
        IJeevesDao dao = (IJeevesDao) Proxy.newProxyInstance(IJeevesDao.class.getClassLoader(),
                new Class<?>[] {IJeevesDao.class}, (proxy, method, args) -> {
                    period[0] = (IMatcher) args[6];
                    period[1] = (IMatcher) args[7];
                    return new ArrayList<Object>();
                });
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        Date day = format.parse("05.02.2023");
        ContractListRequest request = new ContractListRequest();
        set(request, "contractStates", Arrays.asList(1));
        set(request, "beginDate", day);
        set(request, "endDate", day);
        new ContractServiceHelper(dao, dao).getContracts(request);

        assertTrue(period[0].match(day));
        assertTrue(period[1].match(day));
        assertFalse(period[0].match(format.parse("04.02.2023")));
        assertFalse(period[1].match(format.parse("06.02.2023")));
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = ContractListRequest.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
