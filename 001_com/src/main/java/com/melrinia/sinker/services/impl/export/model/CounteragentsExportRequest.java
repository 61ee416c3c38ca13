/*
 * Receives the counteragent directory type and the ids to export as plain strings, and converts
 * them into the enum and the list of longs that MachineExportServiceHelper.exportCounteragents
 * passes on.
 */
package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.ibank.export.machine.counteragents.ThesaurusType;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Pattern;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Параметры экспорта для справочника контрагентов
 */
public class CounteragentsExportRequest {
    /**
     * The pattern lists the two accepted names, beneficiaries and recipients.
     */
    @NotNull(message = "Тип экспортируемого справочника контрагентов не задан")
    @Pattern(regexp = "beneficiaries|recipients", message = "Тип экспортируемого справочника контрагентов задан неверно")
    private String thesaurusTypeName;

    /**
     * The pattern accepts either an empty string or digit groups joined by semicolons, such as
     * "5;17;3". Spaces and a trailing ";" do not match it.
     */
    @NotNull(message = "Получатели / бенефициары не заданы")
    @Pattern(regexp = "^$|(\\d+)(;\\d+)*", message = "Некорректно указаны идентификаторы получателей/бенефициаров")
    private String counteragentIds;

    /**
     * Возвращает название типа экспортируемого справочника контрагентов
     */
    public String getThesaurusTypeName() {
        return thesaurusTypeName;
    }

    public void setThesaurusTypeName(String thesaurusTypeName) {
        this.thesaurusTypeName = thesaurusTypeName;
    }

    /**
     * Возвращает строку с идентификаторами получателей/бенефициаров, разделенными ";"
     */
    public String getCounteragentIds() {
        return counteragentIds;
    }

    public void setCounteragentIds(String counteragentIds) {
        this.counteragentIds = counteragentIds;
    }

    /**
     * Возвращает идентификаторы получателей/бенефициаров, которые нужно экспортировать
     */
    public List<Long> getCounteragentIdsList() {
        // An empty string returns an empty list here, because splitting "" would give [""] and
        // parseLong would throw on it. A null field throws NullPointerException at isEmpty, so
        // this relies on the NotNull rule.
        if (counteragentIds.isEmpty()) {
            return Collections.emptyList();
        }

        // For example, "5;17;3" becomes [5, 17, 3], keeping order and duplicates. Digits beyond
        // the long range make parseLong throw NumberFormatException.
        return Arrays.stream(counteragentIds.split(";")).map(Long::parseLong).collect(Collectors.toList());
    }

    /**
     * Возвращает тип экспортируемого справочника контрагентов
     */
    public ThesaurusType getThesaurusType() {
        return ThesaurusType.getValueOf(thesaurusTypeName);
    }
}
