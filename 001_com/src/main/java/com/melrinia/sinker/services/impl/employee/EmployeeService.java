/*
 * REST service mounted at /employees that reads the client's employees through the DAO injected
 * from the request context under "client_dao". The base GET delegates loading and filtering to
 * EmployeeServiceHelper. It then hands the record count to the ServiceLogger, whose result pattern
 * reports it as the number of records.
 */
package com.melrinia.sinker.services.impl.employee;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.employee.model.EmployeeInfo;
import com.melrinia.sinker.services.impl.employee.model.ExtendedEmployeeInfo;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.List;

@Path("/employees")
public class EmployeeService implements IService {

    @GET
    @ServiceMessage(message = "Получение сотрудников юр. лица", result = "[количество записей={0}]")
    public List<EmployeeInfo> getClientEmployees(
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger) throws SinkerException {

        // A new helper wraps the request's DAO on every call, so no employee data is kept between
        // requests.
        final List<EmployeeInfo> clientEmployees = new EmployeeServiceHelper(clientDao).getActiveEmployeesInfo();
        // The size fills the {0} placeholder of the ServiceMessage result text.
        logger.result(clientEmployees.size());

        return clientEmployees;

    }

    @GET
    @Path("/extendedInfo")
    @ServiceMessage(message = "Получение расширенной информации о сотрудниках юр. лица",
                    result = "[количество записей={0}]")
    public List<ExtendedEmployeeInfo> getExtendedEmployeesInfo(
            @Context("client_dao") IJeevesDao clientDao,
            @Context ServiceLogger logger) throws SinkerException {

        throw new java.lang.Error("Service getExtendedEmployeesInfo not implemented yet");

    }

}
