/*
 * Normalizes a payment request document during content preparation. enableFillNumAndDoc is an
 * enabler for PREPARE_NUM_AND_DOC_PHASE and returns true only when session document
 * synchronization is off. prepareContent edits the document in place: it defaults the queue, fills
 * recipient fields from the client, corrects both banks' details by BIC, and maps the payment type
 * to its reference spelling and code.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.phase.Phase;
import com.melrinia.imp.core.phase.PrepareContentPhase;
import com.melrinia.imp.core.phase.PrepareContentPhaseStrategy;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ClientFieldKey;
import com.melrinia.imp.core.utils.ImportUtils;

import java.util.List;

@Bean
public class PaymentRequestContentPrepareHandler {

    /**
     * The boolean return together with ENABLER_STRATEGY is what makes
     * PrepareContentPhaseAdapter.isPhaseEnabler accept this method, so applyPhase passes its
     * result on instead of returning false.
     */
    @Phase(phase = PrepareContentPhase.PREPARE_NUM_AND_DOC_PHASE,
            strategy = PrepareContentPhaseStrategy.ENABLER_STRATEGY)
    public boolean enableFillNumAndDoc(@Inject ImportSession session) {
        if(!session.isSynchronizeDocuments()) {
            return true;
        }
        return  false;
    }


    @Phase(PrepareContentPhase.PREPARE_CONTENT_PHASE)
    public void prepareContent(@Inject ImportSession session,
                               @Inject ImportDocument doc,
                               @Inject IClientSource clientSource,
                               @Inject IReferenceSource refSource,
                               @Inject BankInfoCorrector bankInfoCorrector) {
        //очередность по умолчанию
        if(ImportUtils.isEmpty(doc.get("QUEUE"))) {
            // An existing QUEUE value is kept; only an empty one gets the default.
            doc.put("QUEUE", "5");
        }
        // For a client that isn't a bank correspondent, the recipient name and INN are always
        // overwritten with the client's data. For a bank correspondent the name is filled only in
        // 1C format and only when it is empty.
        if(!clientSource.isBankCorrespondent()) {
            //поправляем информацию если не банк
            doc.put("RCPT_NAME", clientSource.getClientName());
            doc.put("RCPT_INN",  clientSource.getClientField(ClientFieldKey.INN));
        } else if(ImportFormat._1C == session.getImportFormat()
                    && ImportUtils.isEmpty(doc.get("RCPT_NAME"))) {
            //в формате 1С при отсутствии имени получателя используем имя клиента
            doc.put("RCPT_NAME", clientSource.getClientName());
        }
        //коррекция банковских реквизитов по БИК
        if(!ImportUtils.isEmpty(doc.get("PAYER_BANK_BIC"))) {
            // Payer bank details are corrected only when a payer BIC is present, but the recipient
            // call below runs on every document.
            bankInfoCorrector.apply("PAYER_BANK_BIC", "PAYER_BANK_NAME", "PAYER_BANK_ACC");
        }
        bankInfoCorrector.apply("RCPT_BANK_BIC", "RCPT_BANK_NAME", "RCPT_BANK_ACC");
        String topicType;
        String paymentType;
        // Matching ignores case and stops at the first hit. For example, input "abc" and a topic
        // type "ABC" store "ABC" along with that topic's code. With no match the given value stays
        // and no PAYMENT_TYPE_CODE is written.
        if(!ImportUtils.isEmpty(paymentType = doc.get("PAYMENT_TYPE"))) {
            List<InfTopic> paymentTypes = refSource.getPaymentTypesRef();
            for (InfTopic topic : paymentTypes) {
                topicType = topic.get("type");
                if(paymentType.equalsIgnoreCase(topicType)) {//если нашли, то берем значение из справочника и его код
                    doc.put("PAYMENT_TYPE", topicType);
                    doc.put("PAYMENT_TYPE_CODE", topic.get("code"));
                    break;
                }
            }
        }
        doc.remove("CONDITION_PAY");
    }
}
