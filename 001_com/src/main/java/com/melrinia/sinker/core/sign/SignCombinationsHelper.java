/*
 * Checks a document against its allowed signer combinations: whether an employee may add a
 * signature, and whether the signatures already present complete some combination. Current signers
 * come from the document's "H" history attribute, and the DAO maps each key ID to an employee ID.
 * A combination matches when its employee set contains all of these signers. The number of
 * signatures a document needs is the count of set bits in its sign groups value.
 */
package com.melrinia.sinker.core.sign;

import serial.CountersException;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper-класс, проверяет комбинации подписи
 * 
 */
public class SignCombinationsHelper {
    private IJeevesDao clientDao;

    public SignCombinationsHelper(IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    /**
     * Throws SinkerException when the key's employee is in no combination. For a document on sign
     * it also throws when the signer count differs from the required count, when the employee has
     * already signed, when the present signers already complete a combination, or when no
     * combination holds them together with this employee. Documents in other statuses get only the
     * first check.
     */
    public void checkRightsToSignDoc(PersistentDocument persistentDoc, String keyId)
            throws CountersException, SinkerException {
        Long employeeId = getEmployeeId(keyId);

        List<SignCombination> signCombinations = SignCategoryUtils.getSignCombinations(persistentDoc, clientDao);
        List<SignCombination> combinations =
                getCombinationsWithEmployees(signCombinations, new HashSet<Long>(Collections.singletonList(employeeId)));

        // проверяется наличие комбинации, содержащей сотрудника
        if (combinations.isEmpty()) {
        	// This call always throws, so the status checks below run only when the employee
        	// belongs to some combination.
        	SignCategoryUtils.throwCategoryDependentException(persistentDoc,
                    clientDao.getDocSignRightCategory(persistentDoc.getType(), 
                    		SignCategory.valueOf(persistentDoc.getMetaValue("sign_category").toUpperCase())),
                    "NoRightsToSignDocOnAccount", "NoRightsToSignDocType");
        }

        // если документ не находится на подписи - возврат
        Status docStatus = Status.valueOf(persistentDoc.getStatus());
        if (docStatus != Status.ON_SIGN && docStatus != Status.ON_SIGN_LOCAL) {
            return;
        }

        Set<Long> signEmployeesIds = getSignersSet(persistentDoc);

        // число подписавших должно совпадать с числом подписей документа
        int requiredSigns = Integer.bitCount(persistentDoc.getSignGroups());
        // Example: sign groups 5 (binary 101) give 2, so exactly two distinct signers must appear
        // in the history.
        if (signEmployeesIds.size() != requiredSigns) {
            throw new SinkerException(4, Messages.get("InvalidSignsUnderTheDoc"));
        }
        if (signEmployeesIds.contains(employeeId)) {
            throw new SinkerException(4, Messages.get("YourHaveAlreadySignedTheDoc"));
        }
        // If a combination holding all present signers has exactly as many employees as the
        // signature count, it is already complete and further signing is refused.
        if (isAllSignsCollected(
                getCombinationsWithEmployees(signCombinations, signEmployeesIds), requiredSigns)) {
            throw new SinkerException(4,
                    Messages.get("CanNotSignTheDocWithPresentSigners"));
        }

        // проверяется комбинация подписчиков, в которую добавится текущий подписчик
        signEmployeesIds.add(employeeId);
        combinations = getCombinationsWithEmployees(signCombinations, signEmployeesIds);
        if (combinations.isEmpty()) {
            throw new SinkerException(4,
                    Messages.get("CanNotSignTheDocWithPresentSigners"));
        }
    }

    /**
     * Passes the combinations holding every current signer, together with the sign-group bit
     * count, to the private check; an empty combination list gives false.
     */
    public boolean isAllSignsCollected(PersistentDocument persistentDoc) throws CountersException, SinkerException {
        List<SignCombination> signCombinations = SignCategoryUtils.getSignCombinations(persistentDoc, clientDao);
        List<SignCombination> combinations =
                getCombinationsWithEmployees(signCombinations, getSignersSet(persistentDoc));

        int requiredSigns = Integer.bitCount(persistentDoc.getSignGroups());
        return isAllSignsCollected(combinations, requiredSigns);
    }

    private Long getEmployeeId(String keyId) throws SinkerException {
        KeyId2EmployeeId keyId2EmployeeId = clientDao.findExistKeyId2EmployeeId(keyId);
        return keyId2EmployeeId.employeeId;
    }

    private List<SignCombination> getCombinationsWithEmployees(List<SignCombination> signCombinations, Set<Long> employeeIds) {
        List<SignCombination> result = new ArrayList<SignCombination>();
        for (SignCombination signCombination : signCombinations) {
            if (signCombination.getEmployeeIds().containsAll(employeeIds)) {
                result.add(signCombination);
            }
        }
        return result;
    }

    /**
     * Counts only history records with subject type 0 and an action of SIGN or
     * SIGN_WITH_VISUALIZATION; the set keeps one entry per employee even when several keys of that
     * employee signed.
     */
    private Set<Long> getSignersSet(PersistentDocument persistentDoc) throws SinkerException {
        Set<Long> signersIds = new HashSet<Long>();
        InfHistory infHistory = HistoryParser.parseHistory(persistentDoc.getAttribule("H"));
        for (InfHistoryRecord record : infHistory.getSigners()) {
            ActionType action = ActionType.valueOf(record.getActionCode());
            if ("0".equals(Integer.toString(record.getSubjectType())) && Arrays.asList(ActionType.SIGN, ActionType.SIGN_WITH_VISUALIZATION).contains(action)) {
                signersIds.add(getEmployeeId(record.getKeyId()));
            }

        }
        return signersIds;
    }

    /**
     * Returns true on the first combination whose size equals the required count; when the number
     * of signers also equals that count, the combination consists of exactly the signers.
     */
    private boolean isAllSignsCollected(List<SignCombination> combinations, int requiredSigns) {
        for (SignCombination combination : combinations) {
            if (combination.getEmployeeIds().size() == requiredSigns) {
                return true;
            }
        }
        return false;
    }
}
