/*
 * Builds the printable text fragments for a currency purchase request from a stored document's
 * field values and puts them into the shared context map under fixed keys. prepare decodes the
 * document content into a record and trims the client bank name. It then fills, in order, the
 * purchase account text, the organization account, the ruble account label, the commission line
 * and the pair of transfer commission texts. The in-bank and outside-bank branches differ for the
 * purchase account and the transfer commission. The appendAccount helper renders every account in
 * the two commission sections, either underlined or as a blank underline for hand filling.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.ui.BankIdentifierType;
import com.melrinia.ibank.print.entity.MMBankCurrencyPurchaseRefs.CommissionKind;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.Side;
import com.melrinia.ui.StringUtils;
import com.melrinia.ui.TransferMode;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;

import java.util.Map;

public class MMBankCurrencyPurchaseContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepare(PersistentDocument doc, Map context) {
        DocumentContent dc = RecordConverter.buildRecord(doc.getType(), doc.getContent());
        // INSIDE selects the in-bank branch both for the purchase account text and for the
        // transfer commission texts further down.
        boolean isInside = (Side.valueOf(dc.getValueByName("TRANSFER_KIND")) == Side.INSIDE);
        String clNmae = dc.getValueByName("CLN_BNK_NAME");
        String clnBnkname = clNmae;
        // Drops everything from the last comma on, so "A, B, C" becomes "A, B" and "A" stays as
        // is; CLN_BNK_NAME must be non-null, since contains is called on it directly.
        if (clnBnkname.contains(",")) {
            clnBnkname = clnBnkname.substring(0, clnBnkname.lastIndexOf(","));
        }
        StringBuilder bld = new StringBuilder();
        if (isInside) {
            String insideAccount = dc.getValueByName("INSIDE_PURCHASE_ACCOUNT");
            // With an empty inside account the "N " prefix is skipped too, so the text starts with
            // " в " followed by the bank name.
            bld.append(StringUtils.isNotEmpty(insideAccount) ? "N " + insideAccount : "");
            bld.append(" в ").
                    append(clnBnkname);
        } else {
            // Here "N " is written even when the account is missing, leaving "N  в банке ".
            bld.append("N ").append(StringUtils.nullToEmpty(dc.getValueByName("OUTSIDE_PURCHASE_ACCOUNT"))).
                    append(" в банке ");
            String bicType = dc.getValueByName("OUTSIDE_BNK_BIC_TYPE");
            // The default is applied before valueOf, so an empty type still resolves to an
            // identifier name.
            if (StringUtils.isEmpty(bicType)) {
                bicType = "BIC";
            }
            bld.append(BankIdentifierType.valueOf(bicType)).append(" ");
            bld.append(StringUtils.nullToEmpty(dc.getValueByName("OUTSIDE_BNK_BIC")));
            if (StringUtils.isNotEmpty(dc.getValueByName("OUTSIDE_BNK_COUNTRY_CODE"))) {
                bld.append(", Country Code ").append(dc.getValueByName("OUTSIDE_BNK_COUNTRY_CODE"));
            }
            // Each non-empty value is appended after "; " in this fixed order, and empty ones
            // leave no separator; for example, name "X" and info "Y" with no address give "; X;
            // Y".
            String fields[] = new String[] {"OUTSIDE_BNK_NAME", "OUTSIDE_BNK_ADDR", "OUTSIDE_PURCHASE_INFO"};
            String fieldValue;
            for (String field : fields) {
                fieldValue = dc.getValueByName(field);
                bld.append(StringUtils.isNotEmpty(fieldValue) ? "; " + fieldValue : "");
            }
        }
        context.put("CURRENCY_ACC_INFO", bld.toString());

        String saleAcc = dc.getValueByName("SALE_ACCOUNT");
        // Uses the same trimmed bank name as the inside purchase account text.
        context.put("ORGANIZATION_ACC_INFO", saleAcc + " в " + clnBnkname);

        // The flag is stored as a Boolean for the template and also chooses between the two ruble
        // account labels below.
        boolean isWriting = (TransferMode.valueOf(dc.getValueByName("SALE_KIND")) == TransferMode.WRITING);
        context.put("IS_WRITING", isWriting);
        context.put("TYPE_ACCOUNT", isWriting
                ? "Счет в рублях N"
                : "Лицевой счет в российских рублях N"
        );

        bld = new StringBuilder();
        // The lead text is the same for every document; only the underlined account after "N "
        // varies.
        bld.append(" в российских рублях/со счета в иностранной валюте ");
        appendAccount(bld, dc.getValueByName("COMMISSION_ACCOUNT"));

        String commissionInfo = bld.toString();
        context.put("COMMISSION_INFO", commissionInfo);

        bld = new StringBuilder();
        StringBuilder bld2 = new StringBuilder();
        // The in-bank case reads no commission fields and always leaves a blank underlined
        // account.
        if (isInside) {
            bld.append("перевод просим списать с указанного счета в российских рублях/со счета в иностранной валюте");
            bld2.append("N ").append("<u>____________________</u>");
        } else {
            bld.append("перевод просим удержать из суммы российских рублей, перечисленных на покупку валюты со счета");
            // The kind decides which of the two account slots receives
            // TRANSFER_COMMISSION_ACCOUNT. RUB_AND_CURR_ACC fills the ruble slot with the sale
            // account instead. A slot left null is rendered as a blank underline.
            CommissionKind commissionKind = CommissionKind.parseValue(dc.getValueByName("TRANSFER_COMMISSION_KIND"));
            String rubAcc = null;
            String currAcc = null;
            switch (commissionKind) {
                case RUB_ACC:
                    rubAcc = dc.getValueByName("TRANSFER_COMMISSION_ACCOUNT");
                    break;
                case CURR_ACC:
                    currAcc = dc.getValueByName("TRANSFER_COMMISSION_ACCOUNT");
                    break;
                case RUB_AND_CURR_ACC:
                    rubAcc = saleAcc;
                    currAcc = dc.getValueByName("TRANSFER_COMMISSION_ACCOUNT");
                    break;
            }
            // For example, CURR_ACC with account 123 gives "N <u>____________________</u> в
            // российских рублях/со счета в иностранной валюте N <u>123</u>".
            appendAccount(bld2, rubAcc);
            bld2.append(" в российских рублях/со счета в иностранной валюте ");
            appendAccount(bld2, currAcc);
        }
        context.put("TEXT_TRANS_COMMISSION_INFO", bld.toString());
        context.put("TRANS_COMMISSION_INFO", bld2.toString());
    }

    /**
     * Always writes "N " first, then either the underlined account or a blank underline when the
     * account is null or empty. It returns the same builder, which the callers here ignore.
     */
    private StringBuilder appendAccount(StringBuilder bld, String account) {
        bld.append("N ");
        return StringUtils.isEmpty(account) ? bld.append("<u>____________________</u>") : bld.append("<u>").append(account).append("</u>");
    }

}
