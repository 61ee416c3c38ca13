/*
 * Answers read-only queries about CURM contracts and the documents tied to a contract's UNC.
 * invoke dispatches on the request's action. The list and single-contract actions reload the whole
 * stored CurmContractInfo list and filter it in memory. DOC_LIST runs one DAO search per related
 * document type, each with an IMatcher that tests a document's raw content row against the UNC.
 * The matchers get field ids from getContentField, looked up by name in the document definition,
 * and use them as positions in that row array.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;
import com.jeeves.IMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GetCurmContractHandler implements RequestHandler {

  /**
   * Top-level field names whose values, joined with "/" in this order, form the UNC of a bargain
   * passport contract; the renewal search looks for the same names as columns of its INFO list.
   */
  private final static List<String> BP_FIELD_NAMES =
      Arrays.asList("BP_1", "BP_2", "BP_3", "BP_4", "BP_5");

  @Override
  public Response invoke(Request rq) throws Exception {
    // The caller passes the DAO under this parameter key, and every action reads through it.
    var client = (IJeevesDao) rq.param.get("$client_dao");
    var data = (Map) rq.data;
    var action = (String) data.get("action");
    // A missing or empty action is rejected before dispatch with error code 4, the same code used
    // for every parameter error in this handler.
    if (StringUtils.isEmpty(action)) {
      throw new SinkerException(4, Messages.get("ParamNotFound", "action"));
    }
    switch (action) {
      case "LIST":
      case "DIALOG_LIST":
        // Kept as a raw list, so contains() compares each contract's status by equals; a status of
        // a different boxed type than the one sent does not match.
        var states = (List) data.get("states");
        // An empty list would filter out every contract, so it is rejected the same way as a
        // missing one.
        if (states == null
            || states.isEmpty()) {
          throw new SinkerException(4, Messages.get("ParamNotFound", "states"));
        }
        // Each call loads and parses the full contract list; with states [1, 2], only contracts
        // whose status equals 1 or 2 are kept, in stored order.
        return new Response(rq.uid, getCurmContracts(client).stream()
                                                           .filter(it -> states.contains(it.get("status")))
                                                           .collect(Collectors.toList()),
            "object");
      case "CONTRACT":
      case "LOAN_AGREEMENT":
        // Compared by equals against each contract's id, so the request must send the same type as
        // the stored id.
        var id = data.get("contractId");
        if (id == null) {
          throw new SinkerException(4, Messages.get("ParamNotFound", "contractId"));
        }
        // Returns the first contract with that id, or a null payload when none matches.
        return new Response(rq.uid, getCurmContracts(client).stream()
                                                            .filter(it -> id.equals(it.get("id")))
                                                            .findFirst().orElse(null),
            "object");
      case "DOC_LIST":
        var unc = (String) data.get("unc");
        if (unc == null) {
          throw new SinkerException(4, Messages.get("ParamNotFound", "unc"));
        }
        return new Response(rq.uid, getRelatedDocs(client, unc), "object");
      default:
        // Unknown actions are reported together with the value that was sent.
        throw new SinkerException(4, Messages.get("InvalidParam", "action", action));
    }
  }

  private List<Map<String, Object>> getCurmContracts(IJeevesDao client)
      throws CountersException, IOException {
    // The stored CurmContractInfo data is parsed into a list of field maps; nothing is cached, so
    // each request sees the contracts as currently stored.
    return OfflineUtils.parseObject(client.load(CurmContractInfo.class).data, List.class);
  }

  private List<CurmRelatedDocument> getRelatedDocs(IJeevesDao client, String unc)
      throws CountersException, SinkerException {
    // Supplies two groups of document types: those whose UNC is in a top-level field and those
    // whose UNC is in a column of a list field.
    var curmContractsData = CurmRelatedDocsHolder.getContractReportDocTypes();
    var docs = new ArrayList<PersistentDocument>();

    // One DAO query per configured document type; hits are appended in configuration order.
    for (var doc : curmContractsData.getDocs()) {
      docs.addAll(
          getRelatedDocsInOneFieldMatcher(client, doc.getDocType(), doc.getSearchField(), unc));
    }

    var docsWithListFields = new ArrayList<PersistentDocument>();
    for (var doc : curmContractsData.getDocsWithListFields()) {
      docsWithListFields.addAll(
          getRelatedDocsInListOneMatcher(client, doc.getDocType(), doc.getListField(),
              doc.getSearchField(), unc));
    }

    // Results are concatenated in a fixed order (plain-field hits, list-field hits, renewals,
    // closings, contracts) with no de-duplication. Each document is reduced to id, DATE_DOC,
    // NUM_DOC, type and status, and substring(4) drops the first four characters of the type, so a
    // type such as doc/bargain_passport_renewal becomes bargain_passport_renewal.
    return Stream.of(
        docs,
        docsWithListFields,
        getRelatedDocsInListWithConcatenateMatcher(client,
            "doc/bargain_passport_renewal",
            "INFO",
            BP_FIELD_NAMES,
            unc),
        getRelatedDocsInListWithConcatenateMatcher(client,
            "doc/bargain_passport_closing",
            "PINFO",
            Arrays.asList("PASSPORT_NUM1",
                "PASSPORT_NUM2",
                "PASSPORT_NUM3",
                "PASSPORT_NUM4",
                "PASSPORT_NUM5"),
            unc),
        getRelatedBargainPassportContracts(client,
            "doc/bargain_passport_contract",
            BP_FIELD_NAMES,
            unc))
                 .flatMap(Collection::stream)
                 .map(it -> new CurmRelatedDocument(it.externalId,
                     (Date) it.getTypedValue("DATE_DOC"),
                     (Long) it.getTypedValue("NUM_DOC"),
                     it.getType()
                       .substring(4),
                     it.status))
                 .collect(Collectors.toList());
  }

  /**
   * Every related-document search passes these six statuses to the DAO, so documents in any other
   * status are excluded.
   */
  private static Integer[] RELATED_DOCS_ACCEPTABLE_STATES =
      {Status.READY.intValue(), Status.IN_CATALOG.intValue(), Status.ACCEPTED.intValue(),
          Status.ON_EXECUTE.intValue(), Status.EXECUTED.intValue(),
          Status.DELIVERED_TO_CLIENT.intValue()};

  private List<PersistentDocument> getRelatedDocsInOneFieldMatcher(IJeevesDao client,
      String docType,
      String fieldName, String unc)
      throws CountersException {
    // Id of the top-level UNC field, used directly as the position in each content row.
    final var field = getContentField(docType, fieldName);
    return client.listPersistentDocumentByContentMatcher(docType,
        RELATED_DOCS_ACCEPTABLE_STATES,
        new UncInOneFieldMatcher(field.getId(), unc));
  }

  private List<PersistentDocument> getRelatedDocsInListOneMatcher(IJeevesDao client,
      String docType,
      String tableName, String fieldName, String unc) throws CountersException {
    var listField = getContentField(docType, tableName);
    // The column lookup ignores case, and a list field without such a column aborts the whole
    // DOC_LIST request with a RuntimeException instead of skipping that document type.
    var externalIDs_field_index = listField.getFields()
                                           .stream()
                                           .filter(it -> fieldName.equalsIgnoreCase(it.getName()))
                                           .map(ContentField::getId)
                                           .findFirst()
                                           .orElseThrow(RuntimeException::new);

    return client.listPersistentDocumentByContentMatcher(docType,
        RELATED_DOCS_ACCEPTABLE_STATES,
        new UncInListOneFieldMatcher(listField.getId(), externalIDs_field_index, unc));
  }

  private List<PersistentDocument> getRelatedDocsInListWithConcatenateMatcher(IJeevesDao client,
      String docType, String listName,
      List<String> fieldNames,
      String unc) throws CountersException {
    var listField = getContentField(docType, listName);

    // Names are matched case-sensitively and names not found are silently dropped. The ids keep
    // the order of the list field's own columns, not the order of fieldNames, and that order
    // decides how the UNC parts are joined.
    var fieldIndexes = listField.getFields()
                                .stream()
                                .filter(it -> fieldNames.contains(it.getName()))
                                .map(ContentField::getId)
                                .collect(Collectors.toList());

    return client.listPersistentDocumentByContentMatcher(docType,
        RELATED_DOCS_ACCEPTABLE_STATES,
        new UncInListWithConcatenateMatcher(listField.getId(), fieldIndexes, unc));
  }

  private List<PersistentDocument> getRelatedBargainPassportContracts(IJeevesDao client,
      String docType,
      List<String> fieldNames, String unc) throws CountersException {
    // Unlike the list search, the ids follow the order of fieldNames, so BP_1 supplies the first
    // UNC part.
    var contractFieldIndexes = fieldNames.stream()
                                         .map(fieldName -> getContentField(docType, fieldName).getId()
                                         )
                                         .collect(Collectors.toList());

    return client.listPersistentDocumentByContentMatcher(docType,
        RELATED_DOCS_ACCEPTABLE_STATES,
        new BargainPassportMatcher(contractFieldIndexes, unc));
  }

  /**
   * Looks up a top-level or list field by name in the document type's definition; the returned
   * field's id is the index into content rows.
   */
  private ContentField getContentField(String docType, String tableName) {
    var docDef = ContentConverter.getDocDef(docType);
    return docDef.getField(tableName);
  }

  @Override
  public boolean isReadOnly() {
    // Every action only reads contracts and documents.
    return true;
  }

  /**
   * Matches when the content row holds exactly the UNC at one position; the UNC is the receiver of
   * equals, so a null cell simply does not match.
   */
  static class UncInOneFieldMatcher implements IMatcher {

    private final int uncFieldIndex;
    private final String uncValue;

    UncInOneFieldMatcher(int uncFieldIndex, String uncValue) {
      this.uncFieldIndex = uncFieldIndex;
      this.uncValue = uncValue;
    }

    @Override
    public boolean match(Object data) {
      final Object[] row = (Object[]) data;
      return uncValue.equals(row[uncFieldIndex]);
    }
  }

  /**
   * Matches when any entry of a list field, with the chosen columns joined by "/", equals the UNC;
   * for example, cells "1234", "5678" and "01" give "1234/5678/01".
   */
  static class UncInListWithConcatenateMatcher implements IMatcher {

    private final int listFieldIndex;
    private final List<Integer> fieldIndexes;
    private final String uncValue;

    UncInListWithConcatenateMatcher(int listFieldIndex, List<Integer> fieldIndexes, String uncValue) {
      this.listFieldIndex = listFieldIndex;
      this.fieldIndexes = fieldIndexes;
      this.uncValue = uncValue;
    }

    @Override
    public boolean match(Object data) {
      final Object[] row = (Object[]) data;
      // The list field's value is an array of entries, and each entry is itself an array of column
      // values.
      final Object[] fieldValues = (Object[]) row[listFieldIndex];
      for (Object fieldValue : fieldValues) {
        // Each chosen cell is cast to String, so only text columns can take part in the
        // concatenation.
        final var docUncValue = fieldIndexes.stream()
                                            .map(integer -> (String) ((Object[]) fieldValue)[integer])
                                            .collect(Collectors.joining("/"));
        if (docUncValue.equals(uncValue)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Matches when any entry of a list field has the UNC in one given column.
   */
  static class UncInListOneFieldMatcher implements IMatcher {

    private final int listFieldIndex;
    private final int uncFieldIndex;
    private final String uncValue;

    UncInListOneFieldMatcher(int listFieldIndex, int uncFieldIndex, String uncValue) {
      this.listFieldIndex = listFieldIndex;
      this.uncFieldIndex = uncFieldIndex;
      this.uncValue = uncValue;
    }

    @Override
    public boolean match(Object data) {
      final Object[] row = (Object[]) data;
      // A row too short to hold the list field counts as no match instead of failing the search.
      if (row.length <= listFieldIndex) {
        return false;
      }
      final Object[] fieldValues = (Object[]) row[listFieldIndex];
      for (Object fieldValue : fieldValues) {
        final Object[] subRow = (Object[]) fieldValue;
        if (uncValue.equals(subRow[uncFieldIndex])) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Result row built for each related document; the type is stored without its first four
   * characters.
   */
  static class CurmRelatedDocument {

    private String docId;
    private Date dateDoc;
    private Long numDoc;
    private String docType;
    private Integer statusDoc;

    CurmRelatedDocument(String docId, Date dateDoc, Long numDoc, String docType,
        Integer statusDoc) {
      this.docId = docId;
      this.dateDoc = dateDoc;
      this.numDoc = numDoc;
      this.docType = docType;
      this.statusDoc = statusDoc;
    }
  }

  /**
   * Matches a contract whose top-level fields, joined with "/" in the given order, equal the UNC;
   * it reads the row itself rather than list entries, so each document yields one candidate value.
   */
  static class BargainPassportMatcher implements IMatcher {

    private final List<Integer> fieldIndexes;
    private final String uncValue;

    BargainPassportMatcher(List<Integer> fieldIndexes, String uncValue) {
      this.fieldIndexes = fieldIndexes;
      this.uncValue = uncValue;
    }

    @Override
    public boolean match(Object data) {
      final Object[] row = (Object[]) data;
      final var contractUnc = fieldIndexes.stream()
                                          .map(i -> (String) row[i])
                                          .collect(Collectors.joining("/"));
      return contractUnc.equals(uncValue);
    }
  }
}
