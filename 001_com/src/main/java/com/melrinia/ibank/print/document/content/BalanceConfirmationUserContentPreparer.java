package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigInteger;
import java.util.Map;

/**
 * Класс для формирования текста подтверждения
 * <ul>
 * <li>если хотя бы по одному счету требуется ответ, выводится текст: "Необходимо выполнить подтверждение остатков по счетам, не позднее 31 января"</li>
 * <li>во всех остальных случаях выводится текст: "Если все остатки указаны верно, не отвечайте на этот документ"</li>
 * </ul>
 *
 */
public class BalanceConfirmationUserContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context) {
        // A CONFIRMATION_TEXT already in the document is left as is and the context key is not
        // set.
        if (document.get("CONFIRMATION_TEXT") == null) {
            boolean requiredAnswerNo = false;

            InfExportContentList accounts = document.getList("ACCOUNTS");
            for (InfExportContent account : accounts) {
                Object answer = account.get("ANSWER_REQUIRED");
                // Any value other than BigInteger zero, including null or another numeric type,
                // counts as an answer being required.
                if(!BigInteger.ZERO.equals(answer)){
                    requiredAnswerNo = true;
                    break;
                }
            }

            context.put("CONFIRMATION_TEXT", requiredAnswerNo
                    ? "Необходимо выполнить подтверждение остатков по счетам, не позднее 31 января"
                    : "Если все остатки указаны верно, не отвечайте на этот документ");
        }
    }
}
