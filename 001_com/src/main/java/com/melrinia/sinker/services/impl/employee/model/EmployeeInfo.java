/*
 * Holds a read-only snapshot of an employee's basic data: the constructor reads each field once
 * from a ClientEmployee, and the getters only return those stored values.
 */
package com.melrinia.sinker.services.impl.employee.model;

import com.melrinia.sinker.core.ClientEmployee;

/**
 * Класс описывающий базовую информацию по сотруднику
 */
public class EmployeeInfo {

    /**
     * Идентификатор
     */
    private final String id;

    /**
     * ФИО
     */
    private final String fio;

    /**
     * Имя
     */
    private final String firstName;

    /**
     * Фамилия
     */
    private final String lastName;

    /**
     * Отчество
     */
    private final String patronymic;

    /**
     * Роль
     */
    private final String role;

    /**
     * Должность
     */
    private final String position;

    /**
     * Статус
     */
    private final String status;

    /**
     * СНИЛС
     */
    private final String snils;

    /**
     * Reads the source fields once at construction, so later changes to the employee's fields do
     * not show up here; a null employee fails at the first field access with a
     * NullPointerException.
     */
    public EmployeeInfo(ClientEmployee employee) {
        // The external id is stored as text via String.valueOf, so an id of 42 is returned by
        // getId as "42".
        this.id = String.valueOf(employee.externalId);
        this.fio = employee.name;
        this.firstName = employee.firstName;
        this.lastName = employee.lastName;
        this.patronymic = employee.patronymic;
        this.role = employee.role;
        this.position = employee.position;
        this.status = employee.status;
        this.snils = employee.snils;
    }

    public String getId() {
        return id;
    }

    public String getFio() {
        return fio;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPatronymic() {
        return patronymic;
    }

    public String getRole() {
        return role;
    }

    public String getPosition() {
        return position;
    }

    public String getStatus() {
        return status;
    }

    public String getSnils() {
        return snils;
    }
}
