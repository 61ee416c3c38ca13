/*
 * Runs the criterion checkers that apply to a document's type and collects the criteria they
 * report, with one DAO serving every lookup. The checks run only when the client info lists at
 * least one multiclient; otherwise an empty list comes back. checkDocument loads the stored
 * document by id and checks it. For payment documents, when the budget license property is "true",
 * it also checks each linked budget expense list and appends those results. Failures other than
 * SinkerException are wrapped in a SinkerException with code 4.
 */
package com.melrinia.sinker.accept_criterion;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Выполняет проверку критериев контроля в режиме OFFLINE 
 *
 */
public class OfflineAcceptCriterionLib {

    private final IJeevesDao clientDao;
    
    public OfflineAcceptCriterionLib(IJeevesDao dao) {
        this.clientDao = dao;
    }

    /**
     * Entry point for content that is already built; passing true makes the private overload
     * evaluate the multiclient gate itself.
     */
    public List<Criterion> checkContent(TypedContent content) throws SinkerException {
        return checkContent(content, true);
    }

    public List<Criterion> checkDocument(String docType, Long docId) throws SinkerException {
        List<Criterion> criteria = new ArrayList<>();
        try {
            // The gate is evaluated here, once, so the overloads below are called with false and
            // the client info is not loaded again for each check.
            if (!needToCheck()) {
                return criteria;
            }
            TypedContent content = selectDocument(docType, docId);
            criteria = checkContent(content, false);
            
            // Both conditions must hold: the type is doc/payment or doc/payment_app, and the
            // property equals "true" ignoring case; a null property fails the test.
            if (("doc/payment".equals(content.getType()) || "doc/payment_app".equals(content.getType()))
                    && "true".equalsIgnoreCase(clientDao.getClientProperty("license.service.cfc.budget"))) {
                // Collects links to budget expense lists, passing the DELETED_LOCAL status code as
                // the status argument.
                List<DocLinks> bdr = clientDao.listDocLinks(docId, Long.valueOf(Status.DELETED_LOCAL.intValue()),
                        "doc/budget_expense_list");
                for (DocLinks bdrLink : bdr) {
                    PersistentDocument budgetExpenseList = clientDao.loadDocumentById(bdrLink.targetId);
                    TypedContent expenseListContent = ContentConverter
                        .toTypedContent(budgetExpenseList.getType(), budgetExpenseList.getContent());
                    // Each linked list is checked against the criteria for its own type, and its
                    // results are appended to the payment's list without any mark of which
                    // document they came from.
                    List<Criterion> bdrCriteria = checkContent(expenseListContent, false);
                    criteria.addAll(bdrCriteria);
                }
            }
        } catch (SinkerException e) {
            // Rethrown as is, so the general catch below does not wrap an existing SinkerException
            // a second time.
            throw e;
        } catch (Exception e) {
            throw new SinkerException(4, "checkCriterionError", e);
        }
        return criteria;
    }

    /**
     * Проверяет контент документа на наличие инцидентов критериев контроля в оффлайн режиме.
     */
    private List<Criterion> checkContent(TypedContent content, boolean checkNeed) throws SinkerException {
        List<Criterion> criteria = new ArrayList<>();
        try {
            if (checkNeed && !needToCheck()) {
                return criteria;
            }
            // Each criterion type's checker class is instantiated by reflection on every call, so
            // each checker class needs an accessible no-argument constructor; instantiation
            // failures land in the general catch.
            final Set<CriterionType> criterionTypes = AcceptCriterionMapping.getCriterionTypes(content.getType());

            for (final CriterionType criterionType : criterionTypes) {
                final ICriterionChecker checker = criterionType.getChecker().newInstance();
                criteria.addAll(checker.checkContent(clientDao, content));
            }
        } catch (SinkerException e) {
            throw e;
        } catch (Exception e) {
            throw new SinkerException(4, Messages.get("checkCriterionError"), e);
        }
        return criteria;
    }
    
    /**
     * The content is parsed as the caller-supplied type, not the type stored on the loaded
     * document.
     */
    private TypedContent selectDocument(String docType, Long docId) throws SinkerException {
        PersistentDocument doc = clientDao.loadDocumentById(docId.longValue());
        TypedContent rules = ContentConverter.toTypedContent(docType, doc.getContent());

        return rules;
    }
 
    /**
     * Контроль выполняется только для мультиклиентов
     * @return признак того, нужно ли применять контроль
     * @throws SinkerException
     */
    private boolean needToCheck() throws SinkerException {
        // Returns true only for a multiclient list that is non-null and non-empty.
        ClientInfoData infoData = clientDao.loadClientInfoData();
        List<?> multiclients = infoData.getMulticlients();
        if (multiclients != null && !multiclients.isEmpty()) {
              return true;
        }
        return false;
    }

    
}
