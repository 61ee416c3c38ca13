/*
 * Contract for building one export packet: a root tag from bank data, then one message tag per
 * operation.
 */
package com.melrinia.ibank.export.machine.opers.ufebs.preparers;

import com.melrinia.ibank.export.machine.opers.ufebs.writers.Tag;

import java.util.Map;

@SuppressWarnings("UnusedReturnValue")
public interface IPackagePreparer {

    Tag createRootTag(Map<String, String> bankInfo, long edNumber);

    Tag createMessageTag(Map<String, String> operation);
}
