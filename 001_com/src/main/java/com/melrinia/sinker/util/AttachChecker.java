package com.melrinia.sinker.util;

import org.apache.commons.lang.StringUtils;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public class AttachChecker {

    private static final int ATTACH_NAME_MAX_LENGTH = 255;
    // типы документов curm_contract
    private static final List<String> CURM_CONTRACT_DOC_TYPES = Arrays.asList(
            "doc/curm_contract_registration",
            "doc/curm_contract_change",
            "doc/curm_contract_removal"
    );

    private AttachChecker() {
    }

    /**
     * Общая проверка вложения.
     * В случае нарушения выбрасывает SinkerException
     *
     * @param attachName имя вложения
     * @param attachSize размер вложения
     * @param dao        для получения настроечных свойств
     */
    public static void checkAttach(String attachName, Long attachSize, IJeevesDao dao)
            throws SinkerException, CountersException {
        if (attachName == null || attachName.length() == 0) {
            throw new SinkerException(4,
                    "Нельзя добавить файл без названия");
        }
        if (attachName.length() > ATTACH_NAME_MAX_LENGTH) {
            throw new SinkerException(4,
                    MessageFormat.format("Имя файла не может быть больше {0} символов", ATTACH_NAME_MAX_LENGTH));
        }
        // The size is unboxed here, so a null attachSize throws NullPointerException.
        if (attachSize == 0) {
            throw new SinkerException(4,
                    "Нельзя добавить файл нулевой длины");
        }
        checkAttachExtension(attachName, dao);
    }

    /**
     * Проверка соответствия расширения имени вложения по белому и черному списку.
     * В случае нарушения выбрасывает SinkerException
     *
     * @param attachName имя вложения
     * @param dao        для получения настроечных свойств
     */
    public static void checkAttachExtension(String attachName, IJeevesDao dao)
            throws SinkerException, CountersException {
        // Нормализация имени: обрезка пробелов по краям и нижний регистр
        String normalizedAttachName = attachName.trim().toLowerCase();

        // Проверка name против черного списка
        String blackListExtensions = dao.getClientProperty("file_extensions.black_list");
        if (StringUtils.isNotEmpty(blackListExtensions)) {
            // The dot test uses the raw name, while the match below uses the trimmed, lower-cased
            // name.
            if (attachName.contains(".")) { // файлы без расширения игнорируем
                // Splitting on commas with any surrounding spaces turns "EXE, bat" into
                // ["exe","bat"]. The black list does not support '?' wildcards.
                String[] blackList = blackListExtensions.trim().toLowerCase().split("\\s*,\\s*");
                for (String blackListExtension : blackList) {
                    // Matching is by suffix, so with "exe" in the list, "a.tar.exe" is rejected
                    // but "exe" with no dot is not.
                    if (normalizedAttachName.endsWith("." + blackListExtension)) {
                        throw new SinkerException(4,
                                MessageFormat.format("Файл ''{0}'' имеет недопустимое расширение", attachName));
                    }
                }
            }
        }

        // Проверка name против белого списка
        String whiteListExtensions = dao.getClientProperty("file_extensions.white_list");
        // The black list is checked first; a non-empty white list then requires a match, so a name
        // without an extension fails it.
        if (StringUtils.isNotEmpty(whiteListExtensions)) {
            String[] whiteList = whiteListExtensions.trim().toLowerCase().split("\\s*,\\s*");
            for (String whiteListExtension : whiteList) {
                if (isAttachNameHasSpecifiedExtension(normalizedAttachName, whiteListExtension)) {
                    return;
                }
            }
            throw new SinkerException(4,
                    MessageFormat.format("Файл ''{0}'' имеет недопустимое расширение. Допустимые расширения: {1}",
                            attachName, whiteListExtensions));
        }
    }

    /**
     * Проверка допустимых расширений имени вложения для документов curm_contract.
     * В случае нарушения выбрасывает SinkerException
     *
     * @param attachName имя вложения
     * @param docType    код типа документа
     * @param dao        для получения настроечных свойств
     */
    public static void checkAcceptedExtensions(String attachName, String docType, IJeevesDao dao)
            throws CountersException, SinkerException {
        // только для документов типов curm_contract
        if (!CURM_CONTRACT_DOC_TYPES.contains(docType)) {
            return;
        }

        // правило работает, только если имеются настройки допустимых расширений
        String acceptedExtensions = dao.getClientProperty("documents.curm_contract.attachments.extensions");
        if (StringUtils.isEmpty(acceptedExtensions)) {
            return;
        }

        // Нормализация имени: обрезка пробелов по краям и нижний регистр
        String normalizedAttachName = attachName.trim().toLowerCase();

        // Проверка name на соответствие разрешенным расширениям
        boolean suitable = Arrays.stream(acceptedExtensions.trim().split("\\s*,\\s*"))
                .anyMatch(extension -> isAttachNameHasSpecifiedExtension(normalizedAttachName, extension));
        if (!suitable) {
            throw new SinkerException(4,
                    MessageFormat.format("Файл ''{0}'' имеет недопустимое расширение. Допустимые расширения: {1}.",
                            attachName, acceptedExtensions));
        }
    }

    // примеры расширений: pdf, xls, ??f; символ '?' совпадает с любым символом
    private static boolean isAttachNameHasSpecifiedExtension(String attachName, String extension) {
        // Without '?', this is a plain suffix test, so "tar.gz" can match multi-part extensions.
        if (!extension.contains("?")) {
            return attachName.endsWith("." + extension);
        }

        int iDot = attachName.lastIndexOf(".");
        if (iDot == -1) {
            return false;
        }

        // With a wildcard, only the text after the last dot is compared, and its length must match
        // exactly: "??f" matches "pdf" but not "pf" or "xpdf".
        String realExtension = attachName.substring(iDot + 1); // xls
        if (realExtension.length() != extension.length()) {
            return false;
        }

        for (int i = 0; i < realExtension.length(); i++) {
            char c = extension.charAt(i);
            char rc = realExtension.charAt(i);
            if (c != '?') {
                if (c != rc) {
                    return false;
                }
            }
        }

        return true;
    }
}
