/*
 * Checks export requests and hands each one to a newly created exporter object, passing one or
 * both of the two DAOs supplied at construction. The operations and operations-with-signature
 * exports reject a begin date after the end date, and the single-operation export rejects a
 * missing hash, each with SinkerException code 4 before any exporter runs. The helper holds only
 * the two final DAO references, so its methods can be called in any order.
 */
package com.melrinia.sinker.services.impl.export;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.budget_reports.MachineExportBudgetCashFlowAndCalendarReports;
import com.melrinia.sinker.export.counteragents.MachineExportCounteragents;
import com.melrinia.sinker.export.enclosures.MachineExportEnclosure;
import com.melrinia.sinker.export.notification_statistic.MachineExportNotificationStatisticReport;
import com.melrinia.sinker.export.opers.MachineExportOperations;
import com.melrinia.sinker.export.opers.MachineExportSingleOperation;
import com.melrinia.sinker.export.opers_with_eds.MachineExportOperationsWithEds;
import com.melrinia.sinker.services.impl.export.model.CashFlowAndCalendarExportRequest;
import com.melrinia.sinker.services.impl.export.model.CounteragentsExportRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportEnclosuresResponse;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersResponse;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersWithEdsRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportResponse;
import com.melrinia.sinker.services.impl.export.model.MachineExportSingleOperWithEsRequest;
import com.melrinia.sinker.services.impl.export.model.NotificationsExportRequest;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

class MachineExportServiceHelper {

    /**
     * Only exportOperations, exportSingleOperationWithEs and exportCashFlowReport use this DAO;
     * every other method works with clientDao alone.
     */
    private final IJeevesDao iBankDao;
    private final IJeevesDao clientDao;

    MachineExportServiceHelper(IJeevesDao iBankDao, IJeevesDao clientDao) {
        this.iBankDao = iBankDao;
        this.clientDao = clientDao;
    }

    MachineExportOpersResponse exportOperations(MachineExportOpersRequest requestParams) throws CountersException, SinkerException {
        // Date.after is strict, so a range whose begin and end are the same instant passes and
        // only a begin later than end is rejected.
        if (requestParams.getBeginDate().after(requestParams.getEndDate())) {
            throw new SinkerException(
                4,
                "Дата начала интервала для экспорта выписок больше даты конца интервала"
            );
        }
        return new MachineExportOperations().doExport(iBankDao, clientDao, requestParams);
    }

    String exportOperationsWithEds(MachineExportOpersWithEdsRequest requestParams) throws SinkerException {
        if (requestParams.getBeginDate().after(requestParams.getEndDate())) {
            throw new SinkerException(
                4,
                "Дата начала интервала для экспорта выписки с ЭП больше даты конца интервала"
            );
        }
        return new MachineExportOperationsWithEds().doExport(clientDao, requestParams);
    }

    String exportSingleOperationWithEs(MachineExportSingleOperWithEsRequest requestParams) throws SinkerException {
        // StringUtils.isEmpty is true for both null and "", so either one stops the export here.
        if (StringUtils.isEmpty(requestParams.getOperHash())) {
            throw new SinkerException(
                4,
                Messages.get("OperationHashIsNotSpecified")
            );
        }
        return new MachineExportSingleOperation().doExport(iBankDao, clientDao, requestParams);
    }

    MachineExportResponse exportNotification(NotificationsExportRequest exportParams) throws SinkerException {
        // The catch takes any exception, unchecked ones included, and rethrows it as
        // SinkerException code 4 with the original kept as the cause.
        try {
            return new MachineExportNotificationStatisticReport().doExport(clientDao, exportParams);
        } catch (Exception e) {
            throw new SinkerException(
                4,
                "Ошибка при экспорте отчета статистики по уведомлениям", e
            );
        }
    }

    MachineExportResponse exportCashFlowReport(CashFlowAndCalendarExportRequest requestParams) throws SinkerException {
        // The DAO order here is clientDao then iBankDao, the reverse of exportOperations. The
        // fixed "cash_flow" string is the only variant this helper requests.
        return new MachineExportBudgetCashFlowAndCalendarReports().doExport(clientDao, iBankDao, requestParams, "cash_flow");
    }

    MachineExportResponse exportCounteragents(CounteragentsExportRequest exportRequest) throws SinkerException {
        // The id string is parsed inside getCounteragentIdsList before the exporter starts, so a
        // NumberFormatException from parseLong leaves this method unwrapped.
        return new MachineExportCounteragents().doExport(
            clientDao,
            exportRequest.getThesaurusType(),
            exportRequest.getCounteragentIdsList()
        );
    }

    MachineExportEnclosuresResponse exportEnclosures(List<Long> docIds) throws SinkerException {
        // Each Long id becomes its decimal string in the same order, e.g. [12, 7] becomes ["12",
        // "7"].
        return new MachineExportEnclosure().doExport(
            clientDao,
            docIds.stream().map(Object::toString).collect(Collectors.toList())
        );
    }
}
