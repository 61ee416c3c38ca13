/*
 * Reads a 1C exchange file through the inherited reader and gathers synchronization data along the
 * way. Header lines supply the period dates and the set of the file's own accounts. Each document
 * read can add a distinct BIC/account pair for one of those accounts. When the base reader reports
 * no more documents, the collected values are checked and stored in the session as BEGIN_DATE,
 * END_DATE and ACCOUNT_AND_BICS.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.content.InfAccount;
import com.melrinia.imp.core.converter.WordPair;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.objects.ImportSession;
import com.melrinia.imp.core.utils.ImportUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class Format1CSynchReader extends Format1CReader {


    private final ImportSession session;
    private final String bicFieldName;
    private final String accountFieldName;
    /**
     * Only the first ДатаНачала value is kept; later header lines with the same key are ignored,
     * and endDate follows the same rule for ДатаКонца.
     */
    private String beginDate;
    private String endDate;
    /**
     * Distinct РасчСчет values from the header, created on the first one, so null means none seen
     * yet; used both to filter documents and to validate the file at the end.
     */
    private List<String> accounts;
    /**
     * Distinct BIC/account pairs in first-seen order, compared by string value in hasInfAccount.
     */
    private List<InfAccount> accountAndBics = new ArrayList<>();

    /**
     * bicFieldName and accountFieldName are the document keys read for each pair.
     */
    Format1CSynchReader(File inputFile, Charset charset, ImportSession session, String bicFieldName, String accountFieldName) {
        super(inputFile, charset);
        this.session = session;
        this.bicFieldName = bicFieldName;
        this.accountFieldName = accountFieldName;
    }

    @Override
    protected boolean processHeaderLine(String line) throws IOException {
        WordPair wordPair = WordPair.make(line);

        if (beginDate == null && "ДатаНачала".equals(wordPair.getKey())) {
            beginDate = wordPair.getValue();
        }

        if (endDate == null && "ДатаКонца".equals(wordPair.getKey())){
            endDate = wordPair.getValue();
        }

        // A linear contains check skips duplicates, so an account repeated in the header is stored
        // once.
        if ("РасчСчет".equals(wordPair.getKey())) {
            if (accounts == null) {
                accounts = new ArrayList<>();
            }
            if (!accounts.contains(wordPair.getValue())) {
                accounts.add(wordPair.getValue());
            }
        }
        // The line is passed on to the base class after inspection, and its result is returned
        // unchanged.
        return super.processHeaderLine(line);
    }

    @Override
    protected boolean readNext() throws IOException {
        // true means a document was loaded into document; false means end of input, the only point
        // where the collected data is validated and published.
        boolean readNext = super.readNext();

        if (readNext) {
            processAccountAndBic();
        } else {
            addSyncRequiredAttributes();
        }

        return readNext;
    }

    /**
     * Заполняет множество уникальных пар "БИК&Счет"
     */
    private void processAccountAndBic() {
        // Documents seen before any РасчСчет header line contribute nothing.
        if (accounts == null || accounts.isEmpty()) {
            return;
        }

        String bic = document.get(bicFieldName);
        String account = document.get(accountFieldName);

        if (ImportUtils.isEmpty(bic) || ImportUtils.isEmpty(account)) {
            return;
        }

        // Only documents for a header account are kept; with header accounts A and B, a document
        // for account C is ignored.
        if (!accounts.contains(account)) {
            return;
        }

        if (!hasInfAccount(bic, account)) {
            InfAccount infAccount = new InfAccount()
                    .setAccount(account)
                    .setBic(bic);
            accountAndBics.add(infAccount);
        }
    }

    /**
     * Linear search over the list; the empty check is only a shortcut, since the loop alone would
     * also return false.
     */
    private boolean hasInfAccount(String bic, String account) {
        if (accountAndBics.isEmpty()) {
            return false;
        }

        for (InfAccount infAccount : accountAndBics) {
            if (account.equals(infAccount.getAccount()) && bic.equals(infAccount.getBic())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws on the first missing item, checked in the order begin date, end date, accounts, so
     * the session gets nothing unless all three exist; ACCOUNT_AND_BICS can still be an empty list
     * when no document matched.
     */
    private void addSyncRequiredAttributes() {
        if (ImportUtils.isEmpty(beginDate)) {
            throw new ImportException("Некорректный формат файла 1С: отсутствует ДатаНачала");
        }

        if (ImportUtils.isEmpty(endDate)) {
            throw new ImportException("Некорректный формат файла 1С: отсутствует ДатаКонца");
        }

        if (accounts == null || accounts.isEmpty()) {
            throw new ImportException("Некорректный формат файла 1С: отсутствуют счета");
        }

        session.addAttribute("BEGIN_DATE", beginDate);
        session.addAttribute("END_DATE", endDate);
        session.addAttribute("ACCOUNT_AND_BICS", accountAndBics);
    }
}
