/*
 * Plain public-field record for a client's employee: external id, full and split name parts,
 * position, status, department code, role and snils.
 */
package com.melrinia.sinker.core;

public class ClientEmployee extends JeevesOrm{
    public long externalId;
    public String name;
    public String lastName;
    public String firstName;
    public String patronymic;
    public String position;
    public String status;
    public int departmentCode;
    public String role;
    public String snils;
}
