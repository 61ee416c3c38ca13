package com.melrinia.sinker.export.opers;

import serial.CountersException;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.OpersExportResult;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersResponse;
import com.melrinia.sinker.services.impl.export.model.OpersAccountData;
import com.melrinia.sinker.util.KeyCertificateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Класс для формирования файлов с выпиской в формате, указанном пользователем
 */
public class MachineExportOperations {

    /**
     * Выгрузка выписки в файл или файлы в указанном пользователем формате
     * @param dao каталог данных банка JEEVES - для выгрузки выписки
     * @param localDao каталог данных банка - в частности для обращения к параметрам клиента и получения
     *                 информации о счетах, по которым производится выгрузка
     * @param request параметры запроса на выгрузку выписки
     * @return данные, полученные в результате экспорта выписки
     * @throws SinkerException
     * @throws CountersException
     */
    public MachineExportOpersResponse doExport(final IJeevesDao dao, final IJeevesDao localDao,
                                               final MachineExportOpersRequest request) throws SinkerException, CountersException {
        // Every filter field is put in first, and nulls are dropped below. Collectors.toMap throws
        // on null values, so nulls must not reach it, and the export only ever sees fields that
        // were set.
        Map<OpersExportInfo.ExtendedFilterField, String> extendedFilter = new HashMap<>();
        OperationsRequest.ExtendedFilterRequestData exFilterData = request.getExtendedFilter();

        extendedFilter.put(OpersExportInfo.ExtendedFilterField.CORR_NAME, exFilterData.corrName);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.CORR_BANK_BIC, exFilterData.corrBankBic);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.CORR_ACC, exFilterData.corrAcc);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.CORR_INN, exFilterData.corrInn);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.AMOUNT_FROM, exFilterData.amountFrom);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.AMOUNT_TO, exFilterData.amountTo);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.DOC_NUM, exFilterData.docNum);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.CHARGE_KBK, exFilterData.chargeKbk);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.OPER_DETAILS, exFilterData.operDetails);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.OPER_TYPE, exFilterData.operType);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.EF_NAME, exFilterData.efName);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.EF_VALUE, exFilterData.efValue);
        extendedFilter.put(OpersExportInfo.ExtendedFilterField.EF_OPERAND, exFilterData.efOperand);

        Map<OpersExportInfo.ExtendedFilterField, String> extendedFilterNotNull = extendedFilter.entrySet().stream()
                .filter(x -> x.getValue() != null)
                .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));

        return doExport(dao, localDao, request, extendedFilterNotNull);
    }

    /**
     * Returns a response whose fileId is set only when at least one entry was exported.
     * Per-account errors and empty results are reported in accountResults instead of being thrown.
     */
    private MachineExportOpersResponse doExport(final IJeevesDao dao, final IJeevesDao localDao,
                                                final MachineExportOpersRequest request,
                                                Map<OpersExportInfo.ExtendedFilterField, String> extendedFilter)
            throws SinkerException, CountersException {
        try {
            // A single account always goes to one file, whatever the oneFile flag says.
            boolean oneFile = request.isOneFile() || request.getAccountsList().size() == 1;
            final long organizationId = localDao.getClientIdFromSyncInfo();
            ExporterType exportFormat = request.getExportFormat();

            List<OpersExportInfo> exportSettings = new ArrayList<>();
            for (OpersAccountData accountData : request.getAccountsList()) {
                OpersExportInfo exportInfo = new OpersExportInfo();
                exportInfo.setOrganizationId(organizationId);
                exportInfo.setAccountId(accountData.getAccountId());
                exportInfo.setExternal(accountData.isExternal());
                exportInfo.setStartDate(request.getBeginDate());
                exportInfo.setEndDate(request.getEndDate());
                exportInfo.setExtendedFilter(extendedFilter);
                exportInfo.setColumnSortState(request.getColumnSortState());
                exportSettings.add(exportInfo);
            }

            MachineExportOpersResponse response = new MachineExportOpersResponse();
            response.setAccountResults(new HashMap<>());
            // The id is taken and the temp file created even when nothing ends up registered. In
            // that case the file stays unregistered.
            String fileId = String.valueOf(Handler.getNextProcessId());
            File file = ExportUtils.createTempExportFile();

            try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                boolean isEmptyOpers = true;
                Set<BigInteger> keyIds = new HashSet<>();
                // MULTICASH writes straight into the archive stream with no named entry. Only the
                // first account setting is used.
                if (exportFormat == ExporterType.MULTICASH) {
                    // В данном формате выгрузка для нескольких счетов в один файл не применима, там свой формат
                    // к тому же выгружаем только 1 счет
                    isEmptyOpers = execute(exportFormat, exportSettings, dao, localDao,
                            request.getHideFieldNames(), keyIds, zipStream, response, request.isNotEmptyOverturns());
                } else if (oneFile) {
                    isEmptyOpers = exportOneFile(correctFileName(exportFormat, request.getClientFileName()), exportFormat,
                            exportSettings, request.isNotEmptyOverturns(), dao, localDao, request.getHideFieldNames(),
                            keyIds, zipStream, response);
                } else {
                    // Uses bitwise AND: the result stays true only if every account's export was
                    // empty. Every account is still processed, and nothing short-circuits.
                    for (OpersExportInfo setting : exportSettings) {
                        isEmptyOpers &= exportOneFile(
                                correctFileName(exportFormat,
                                        getFileNameWithPostfix(setting.isExternal(), setting.getAccountId(), localDao,
                                                request.getClientFileName())),
                                exportFormat, Collections.singletonList(setting), request.isNotEmptyOverturns(),
                                dao, localDao, request.getHideFieldNames(), keyIds, zipStream, response);
                    }
                }
                // Key certificates are added after the statement entries, and only when something
                // was exported. The keyIds set de-duplicates keys shared across accounts.
                if (!isEmptyOpers) {
                    Handler.addExportFile(fileId, file.getPath());
                    response.setFileId(fileId);
                    for (BigInteger keyId : keyIds) {
                        String cer = KeyCertificateUtils.getPublicOperatorKeyCertificate(String.valueOf(keyId));
                        if (cer != null) {
                            zipStream.putNextEntry(new ZipEntry(keyId + ".xml"));
                            // Uses the platform default charset here, while entry names are UTF-8.
                            zipStream.write(cer.getBytes());
                            zipStream.closeEntry();
                        }
                    }
                }
            }
            return response;
        } catch (IOException ex) {
            // The IOException cause is not attached to the thrown exception.
            throw new SinkerException(4, "Ошибка при экспорте выписки");
        }
    }

    /**
     * Для XLSX заменяет расширение в имени файла на .xls, если оно другое
     */
    private String correctFileName(ExporterType exportFormat, String filename) {
        // Example: "report.xlsx" becomes "report.xls", "data" becomes "data.xls", and "a.xls" is
        // left unchanged. Only the text after the last dot is replaced, so "a.b.csv" becomes
        // "a.b.xls".
        if (exportFormat == ExporterType.XLSX) {
            String extension = ".xls";
            if (!filename.endsWith(extension)) {
                int i = filename.lastIndexOf(".");
                if (i != -1) {
                    filename = filename.substring(0, i);
                }
                filename += extension;
            }
        }
        return filename;
    }

    /**
     * Вывод выписки в один файл
     * @param filename имя выгружаемого файла
     * @param exportFormat формат, в котором будет произведен экспорт
     * @param exportSettings требуемые параметры экспорта выписки
     * @param notEmptyOverturns включать ли в выписку обороты или не включать (если задано - не включаем)
     * @param dao каталог данных банка JEEVES - для выгрузки выписки
     * @param localDao каталог данных банка - в частности для обращения к параметрам клиента и получения
     *                 информации о счетах, по которым производится выгрузка
     * @param hiddenColumns имена колонок отчета, которые следует не включать в файл
     * @param keyIdsContainer все id ключей, подписавших операции (если выгрузка производится с подписью)
     * @param zipStream архив, в который записывается файл с выпиской
     * @param response результат операции
     * @return true, если выписки пустые и в архив ничего не записано, иначе false
     * @throws CountersException
     * @throws SinkerException
     * @throws IOException
     */
    private boolean exportOneFile(String filename, ExporterType exportFormat, List<OpersExportInfo> exportSettings,
                                  boolean notEmptyOverturns, final IJeevesDao dao, final IJeevesDao localDao,
                                  String[] hiddenColumns, Set<BigInteger> keyIdsContainer, ZipOutputStream zipStream,
                                  MachineExportOpersResponse response) throws CountersException, SinkerException, IOException {
        boolean isEmptyOpers;
        // The statement is buffered in memory first, so that an empty result adds no ZIP entry at
        // all.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream();) {
            isEmptyOpers = execute(exportFormat, exportSettings, dao, localDao, hiddenColumns, keyIdsContainer, stream,
                    response, notEmptyOverturns);
            if (!isEmptyOpers) {
                ZipEntry entry = new ZipEntry(filename);
                zipStream.putNextEntry(entry);
                zipStream.write(stream.toByteArray());
                zipStream.closeEntry();
            }
        }
        return isEmptyOpers;
    }

    /**
     * Экспорт выписки по счетам в определенный формат
     * @param exportFormat формат выгрузки
     * @param configs параметры экспорта выписки по счетам
     * @param dao каталог данных банка JEEVES - для выгрузки выписки
     * @param localDao каталог данных банка - в частности для обращения к параметрам клиента и получения
     *                 информации о счетах, по которым производится выгрузка
     * @param hiddenColumns имена колонок отчета, которые следует не включать в файл
     * @param keyIdsContainer множество в которое будут добавлены id всех ключей, подписавших отчет (если выписка с подписью)
     * @param zipStream поток, в который записывается выписка
     * @param response результат операции
     * @param notEmptyOverturns включать ли в выписку обороты или не включать (если задано - не включаем)
     * @return true, если выписки пустые, иначе false
     * @throws CountersException
     * @throws SinkerException
     */
    private boolean execute(ExporterType exportFormat, List<OpersExportInfo> configs, final IJeevesDao dao,
                       final IJeevesDao localDao, String[] hiddenColumns, Set<BigInteger> keyIdsContainer,
                       OutputStream zipStream, MachineExportOpersResponse response, boolean notEmptyOverturns)
            throws CountersException, SinkerException {
        // resultMap holds one entry per processed config. The flags computed below depend on its
        // statuses.
        Map<OpersExportInfo, OpersExportResult> resultMap;
        OpersExportEngine engine;

        switch (exportFormat) {
            case CSV:
                resultMap = new OpersExportEngine().exportAsCsv(configs, zipStream, dao, localDao);
                break;

            case _1C:
                engine = new OpersExportEngine();
                // The engine flag is the inverse of notEmptyOverturns. When notEmptyOverturns is
                // set, turnover is not included.
                resultMap = engine.exportAs1C(configs, zipStream, dao, localDao, !notEmptyOverturns);
                break;

            case IBANK2:
                engine = new OpersExportEngine();
                resultMap = engine.exportAsIBank2(configs, zipStream, dao, localDao, !notEmptyOverturns);
                break;

            case XLSX:
                engine = new OpersExportEngine();
                resultMap = engine.exportAsXlsx(configs, hiddenColumns, zipStream, dao, localDao);
                break;

            case STF:
                engine = new OpersExportEngine();
                resultMap = engine.exportAsStf(configs, zipStream, dao, localDao);
                break;

            case MULTICASH:
                engine = new OpersExportEngine();
                resultMap = engine.exportAsMulticash(configs.get(0), zipStream, dao, localDao);
                break;

            default:
                throw new SinkerException(4,
                        "Неподдерживаемый формат экспорта: " + exportFormat.getName());
        }

        // The result stays true only when no account returned OK, with adjustments for
        // NO_OPERATION below.
        boolean isEmptyOpers = true;
        for (Map.Entry<OpersExportInfo, OpersExportResult> entry : resultMap.entrySet()) {
            OpersExportInfo config = entry.getKey();
            OpersExportResult result = entry.getValue();
            switch (result.getStatus()) {
                case OK:
                    isEmptyOpers = false;
                    // Reads the client property once for each OK result. Any value other than
                    // "true" (case-insensitive), including null, means false.
                    final Boolean isPds = Boolean.valueOf(localDao.getClientProperty("opers.PDS_enable"));
                    // Signing key ids are collected only for IBANK2 with PDS enabled.
                    if (isPds && exportFormat == ExporterType.IBANK2 && result.getKeyIds() != null) {
                        keyIdsContainer.addAll(result.getKeyIds());
                    }
                    break;
                case NO_OPERATION:
                    // When notEmptyOverturns is false, a NO_OPERATION result makes the export
                    // count as non-empty. This is because turnover is still written in that mode.
                    isEmptyOpers &= notEmptyOverturns;
                    response.getAccountResults().put(config.getAccountId(), "NO_OPERATIONS");
                    break;
                // An ERROR result leaves isEmptyOpers unchanged. When every account errors, the
                // export counts as empty and no fileId is set.
                case ERROR:
                    response.getAccountResults().put(config.getAccountId(), result.getMessage());
                    break;
                default:
                    throw new IllegalArgumentException("Неверный статус результата экспорта выписки: " + result.getStatus());
            }
        }
        return isEmptyOpers;
    }

    /**
     * Получает название выгружаемого файла с учетом дополнительных данных, чтобы в архиве было несколько файлов с
     * разными именами
     * @param external внешний счет или нет
     * @param accId идентификатор счета
     * @param localDao каталог данных банка - в частности для обращения к параметрам клиента и получения
     *                 информации о счетах, по которым производится выгрузка
     * @param filename общее имя файла (пользователем)
     * @return имя файла с выгрузкой данных по одному счету
     * @throws CountersException
     */
    private String getFileNameWithPostfix(boolean external, long accId, final IJeevesDao localDao, String filename) throws CountersException {
        String bic, accountName;
        if (external) {
            ExtAccountsInfo info = localDao.findExtAccountsInfo(accId);
            bic = info.getStringValue("BIC");
            accountName = info.getStringValue("ACCOUNT");
        } else {
            AccountInfo info = localDao.findAccount((int)accId);
            bic = info.bic;
            accountName = info.account;
        }
        // The variable bic is reused to hold the postfix. Example: BIC "044525225" and account
        // "40702810" turn "out.txt" into "out_044525225_40702810.txt".
        bic = "_" + bic + "_" + accountName;
        int i = filename.lastIndexOf(".");
        int insertIndex;
        if (i != -1) {
            insertIndex = i;
        } else {
            // With no dot in the name, the postfix goes at the end.
            insertIndex = filename.length();
        }
        filename = new StringBuilder(filename).insert(insertIndex, bic).toString();
        return filename;
    }
}
