/*
 * Rewrites an operations export into key=value text by walking its lines through a three-state
 * machine. Outside a list it waits for $OPERS_LIST. Inside the list it copies header lines
 * unchanged. Inside each $OPERATION block it prefixes fields with OPERATION.<n>. Markers match
 * case-insensitively, and input and output both use Cp1251.
 */
package com.melrinia.imp.core.converter.bnf;

import com.melrinia.imp.core.converter.ConverterContext;
import com.melrinia.imp.core.converter.IConverter;
import com.melrinia.imp.core.objects.ImportSession;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Класс конвертации файла выгрузки операций в набор операций самого формата.
 *
 */
public class OpersConverter implements IConverter {

    @Override
    public void convert(ConverterContext context, ImportSession session) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(context.getInputFile()), "Cp1251"))) {
            String line;
            ConverterState state = ConverterState.FILE;
            int operNum = 0;
            try (PrintWriter writer = new PrintWriter(context.getOutputFile(), "Cp1251")) {
                while ((line = reader.readLine()) != null) {
                    // In FILE state, every line other than the $OPERS_LIST marker is dropped.
                    if (ConverterState.FILE == state) {
                        // поиск блока
                        if ("$OPERS_LIST".equalsIgnoreCase(line)) {
                            state = ConverterState.OPERS_LIST;
                            // The embedded line feed plus println leave a blank line, separating
                            // the type header from the list fields.
                            writer.println("Content-Type=doc/opers\n");
                        }
                    } else if (ConverterState.OPERS_LIST == state) {
                        if ("$OPERATION".equalsIgnoreCase(line)) {
                            state = ConverterState.OPERATION;
                        } else if ("$OPERS_LIST_END".equalsIgnoreCase(line)) {
                            state = ConverterState.FILE;
                            // A blank line closes the list's record; a later $OPERS_LIST writes a
                            // new header, while operNum keeps counting.
                            writer.println();
                        } else {
                            writer.println(line); // Заголовок
                        }
                    } else if (ConverterState.OPERATION == state) {
                        if ("$OPERATION_END".equalsIgnoreCase(line)) {
                            // Operations are numbered from 0 in the order their end markers
                            // appear; for example, the second operation's AMOUNT=5 line becomes
                            // OPERATION.1.OPER_AMOUNT=5.
                            operNum++;
                            state = ConverterState.OPERS_LIST;
                        } else {
                            writer.println(new StringBuilder("OPERATION.").append(operNum).append(".").append(correctFieldName(line)).toString());
                        }
                    }
                }
            }
        }
    }

    // Приводит имена полей операции к именам полей формата
    private String correctFieldName(String fieldLine) {
        // Checks run in order and match by prefix, so RUR_AMOUNT is caught before AMOUNT; replace
        // swaps every occurrence in the line, value included, so CLN_ACCOUNT=X becomes CLN_ACC=X.
        if (fieldLine.startsWith("RUR_AMOUNT")) {
            return fieldLine.replace("RUR_AMOUNT", "RUR_OPER_AMOUNT");
        } else if (fieldLine.startsWith("CORR_ACCOUNT")) {
            return fieldLine.replace("CORR_ACCOUNT", "CORR_ACC");
        } else if (fieldLine.startsWith("CLN_ACCOUNT")) {
            return fieldLine.replace("CLN_ACCOUNT", "CLN_ACC");
        } else if (fieldLine.startsWith("AMOUNT")) {
            return fieldLine.replace("AMOUNT", "OPER_AMOUNT");
        } else {
            return fieldLine;
        }
    }

    /**
     * FILE means outside any list, OPERS_LIST means between operations, and OPERATION means inside
     * one operation block.
     */
    enum ConverterState {

        FILE, OPERS_LIST, OPERATION
    }
}
