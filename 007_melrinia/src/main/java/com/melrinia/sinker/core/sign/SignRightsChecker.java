/*
 * Checks an employee's right to sign a document against the allowed signer combinations for it,
 * and tells whether the present signatures complete one. Signing keys map to employee ids through
 * KeyId2EmployeeId records, and existing signers come from the document's history attribute. A
 * combination is kept when it contains every signer, and counts as complete when its size also
 * equals the number of set bits in the sign groups.
 */
package com.melrinia.sinker.core.sign;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.HistoryRecord;
import com.melrinia.util.ChainedException;
import com.melrinia.util.DatabaseSession;
import com.melrinia.ui.DocumentOperationType;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ui.Messages;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SignRightsChecker {

  private DatabaseSession session;

  public SignRightsChecker(DatabaseSession session) {
    super();
    this.session = session;
  }

  /**
   * Throws SinkerException with code 4 on each refusal. Example on signing: combinations {1,2} and
   * {1,3}, signer 1 present, one sign group; employee 2 passes since {1,2} holds {1,2}, employee 4
   * fails the first check, and employee 1 is refused as a repeat signer.
   */
  public void checkCanSign(PersistentDocument doc, String keyId) throws ChainedException, SinkerException {
    Long employeeId = findEmployeeId(keyId);
    List effectiveCombinations = loadSignCombinations(doc);
    Set addendumForSignCheck = new HashSet(Arrays.asList(new Long[] {employeeId}));

    if (filterCombinations(effectiveCombinations, addendumForSignCheck).isEmpty()) {
      SignPolicy.throwSignDenied(doc, "NoRightsToSignDocOnAccount",
          "NoRightsToSignDocType");
    }

    // Documents not on signing only need the employee to belong to some combination.
    DocumentStatus docStatus = DocumentStatus.valueOf(doc.getStatus());
    if (docStatus != DocumentStatus.ON_SIGN && docStatus != DocumentStatus.ON_SIGN_LOCAL) {
      return;
    }

    Set signers = collectSignerIds(doc);
    int docSignCount = Integer.bitCount(doc.getSignGroups());
    // The number of distinct signers in the history must equal the number of set sign-group bits.
    if (signers.size() != docSignCount) {
      throw new SinkerException(4, Messages.getMessage("InvalidSignsUnderTheDoc"));
    }

    if (signers.contains(employeeId)) {
      throw new SinkerException(4, Messages.getMessage("YourHaveAlreadySignedTheDoc"));
    }

    // A combination holding all current signers with exactly that many members means the document
    // is already fully signed.
    boolean alredySigned = hasCombinationOfSize(filterCombinations(effectiveCombinations, signers), docSignCount);
    if (alredySigned) {
      throw new SinkerException(4, Messages.getMessage("CanNotSignTheDocWithPresentSigners"));
    }

    // Adding the employee changes the signer set, so the final filter asks whether some
    // combination holds the earlier signers plus this employee.
    signers.add(employeeId);
    boolean allSigned = !filterCombinations(effectiveCombinations, signers).isEmpty();
    if (!allSigned) {
      throw new SinkerException(4, Messages.getMessage("CanNotSignTheDocWithPresentSigners"));
    }
  }

  public boolean isSignComplete(PersistentDocument doc) throws ChainedException {
    List effectiveCombinations = loadSignCombinations(doc);
    Set signers = collectSignerIds(doc);
    return hasCombinationOfSize(filterCombinations(effectiveCombinations, signers), Integer.bitCount(doc.getSignGroups()));
  }

  /**
   * Получить employeeId по ключу электронной подписи
   */
  private Long findEmployeeId(String keyId) throws ChainedException {
    SortableObjectSet employees = session.query(new ObjectQuery(KeyId2EmployeeId.class, "keyId=={0}").setParameter(0, keyId));
    // An unknown key throws RuntimeException; with several matches the first is used.
    if (employees.size() == 0) {
      throw new RuntimeException(Messages.getMessage("CanNotFindEmployeeIdForKeyId", keyId));
    }
    return ((KeyId2EmployeeId) employees.getObject(0)).employeeId;
  }

  private List loadSignCombinations(PersistentDocument doc) throws ChainedException {
    List result = new ArrayList();
    SortableObjectSet effectiveCombinations = SignPolicy.querySignRecords(session, doc, SignCombination.class);
    for (int i = 0, count = effectiveCombinations.size(); i < count; i++) {
      result.add((SignCombination) effectiveCombinations.getObject(i));
    }
    return result;
  }

  private List filterCombinations(List src, Set signers) {
    List result = new ArrayList();
    for (SignCombination signComb : (List<SignCombination>) src) {
      if (signComb.getEmployeeIds().containsAll(signers)) {
        result.add(signComb);
      }
    }
    return result;
  }

  private Set collectSignerIds(PersistentDocument doc) throws ChainedException {
    Set signers = new HashSet();
    History history = new History(doc.getAttribule("H"));
    List signs = history.getSigningRecords();
    for (HistoryRecord abstractSign : (List<HistoryRecord>) signs) {
      DocumentOperationType action = DocumentOperationType.valueOf(abstractSign.getActionCode());
      // Only records with subject type 0 and a SIGN or SIGN_WITH_VISUALIZATION action count; the
      // set drops repeated signers.
      if ("0".equals(Integer.toString(abstractSign.getSubjectType()))
          && Arrays.asList(DocumentOperationType.SIGN, DocumentOperationType.SIGN_WITH_VISUALIZATION).contains(action)) {
        signers.add(findEmployeeId(abstractSign.getKeyId()));
      }
    }
    return signers;
  }

  private boolean hasCombinationOfSize(List src, int size) {
    for (SignCombination signComb : (List<SignCombination>) src) {
      if (signComb.getEmployeeIds().size() == size) {
        return true;
      }
    }
    return false;
  }

}
