/*
 * ORM record mapping a key id string to a boxed employee id, which may be null; toString prints
 * both.
 */
package com.melrinia.sinker.core;

/**
 * KeyId2EmployeeId - соответствие идентификатора ключа сотруднику.
 */
public class KeyId2EmployeeId extends JeevesOrm {
    public String keyId;
    public Long employeeId;

    @Override
    public String toString() {
        return "KeyId2EmployeeId{" +
                "keyId=" + keyId +
                ", employeeId=" + employeeId +
                '}';
    }
}
