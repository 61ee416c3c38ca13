/*
 * Holds one string of contract data in a public field, with no behaviour.
 */
package com.melrinia.sinker.core;

public class CurmContractInfo extends JeevesOrm{
 public String data;
}
