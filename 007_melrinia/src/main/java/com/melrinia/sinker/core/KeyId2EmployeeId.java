/*
 * Pairs a key id with an employee id; the employee id is a boxed Long, so it may be null, and
 * toString then prints "null".
 */
package com.melrinia.sinker.core;

public class KeyId2EmployeeId {

    public String keyId;
    public Long   employeeId;

    @Override
    public String toString() {
        return "KeyId2EmployeeId{" +
            "keyId=" + keyId +
            ", employeeId=" + employeeId +
            '}';
    }
}
