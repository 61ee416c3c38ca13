/*
 * Loads the client's employees from the DAO, keeps those whose status is exactly "ACTIVE", and
 * wraps each one as EmployeeInfo.
 */
package com.melrinia.sinker.services.impl.employee;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.employee.model.EmployeeInfo;

import java.util.List;
import java.util.stream.Collectors;

public class EmployeeServiceHelper {

    private final IJeevesDao clientDao;

    EmployeeServiceHelper(IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    List<EmployeeInfo> getActiveEmployeesInfo() throws SinkerException {
        try {
            // The constant-first equals treats a null status as inactive instead of throwing, and
            // the match is case-sensitive.
            return clientDao.listClientEmployees().stream()
                    .filter(e -> "ACTIVE".equals(e.status))
                    .map(EmployeeInfo::new)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            // Every exception, including ones from the EmployeeInfo constructor, becomes
            // SinkerException code 4 with a fixed message, and the original cause is not attached.
            throw new SinkerException(
                    4,
                    "Произошла ошибка во время загрузки сотрудников клиента"
            );

        }
    }
}
