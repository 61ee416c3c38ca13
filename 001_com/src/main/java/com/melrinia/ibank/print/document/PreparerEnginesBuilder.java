/*
 * Builds PreparerEngines from configuration. Each append registers, per document type, an engine
 * made of built-in preparer instances plus classes named in semicolon-separated strings and
 * created by reflection. doc/budget gets a reduced chain. build adds a default engine of built-ins
 * only and a constructor engine that also loads one fixed user preparer.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.content.AttachmentsContentPreparer;
import com.melrinia.ibank.print.document.content.BaseContentPreparer;
import com.melrinia.ibank.print.document.content.CardNumberPreparer;
import com.melrinia.ibank.print.document.content.ContentPreparerComponent;
import com.melrinia.ibank.print.document.content.IBankDataContentPreparer;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.content.PrintPreparerComponent;
import com.melrinia.ibank.print.document.content.SignContentPreparer;
import com.melrinia.ibank.print.document.content.StampsContentPreparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreparerEnginesBuilder {

    /**
     * These static instances are shared by every engine of every builder, so any state they hold
     * is shared as well.
     */
    private static final ContentPreparerComponent CONTENT_PREPARER_COMPONENT = new ContentPreparerComponent();
    private static final CardNumberPreparer CARD_NUMBER_PREPARER = new CardNumberPreparer();
    private static final BaseContentPreparer BASE_CONTENT_PREPARER = new BaseContentPreparer();
    private static final StampsContentPreparer STAMPS_CONTENT_PREPARER = new StampsContentPreparer();
    private static final SignContentPreparer SIGN_CONTENT_PREPARER = new SignContentPreparer();
    private static final PrintPreparerComponent PRINT_PREPARER_COMPONENT = new PrintPreparerComponent();
    private static final AttachmentsContentPreparer ATTACHMENTS_PREPARER =
        new AttachmentsContentPreparer();

    /**
     * A second append for the same type replaces the earlier engine. The map is handed to
     * PreparerEngines as is.
     */
    private Map<String, PreparerEngine> engines = new HashMap<>();

    private ILogService logService;

    public PreparerEnginesBuilder(ILogService logService) {
        this.logService = logService;
    }

    public void append(String docType, String userPreparerClasses, String bankPreparerClasses) {
        // The budget chain differs from the default. Its user list drops the card number preparer,
        // and its bank list drops the base, stamps, sign and attachments preparers.
        PreparerEngine engine = "doc/budget".equals(docType)
            ? buildBudgetEngine(userPreparerClasses, bankPreparerClasses)
            : buildEngine(userPreparerClasses, bankPreparerClasses);
        engines.put(docType, engine);
    }

    public PreparerEngines build() {
        PreparerEngine defaultEngine = buildDefaultEngine();
        PreparerEngine constructorEngine = buildConstructorEngine();
        return new PreparerEngines(defaultEngine, constructorEngine, engines);
    }

    private PreparerEngine buildConstructorEngine() {
        // Gets the standard user preparers plus this class loaded by name, and the standard bank
        // list with nothing extra.
        return buildEngine("com.melrinia.ibank.print.document.content.ConstructorDocUserContentPreparer", null);
    }

    private PreparerEngine buildDefaultEngine() {
        return buildEngine(null, null);
    }

    private PreparerEngine buildEngine(String userPreparerClasses, String bankPreparerClasses) {
        List<IUserDataContentPreparer> userDataContentPreparers =
            makeUserDataContentPreparers(userPreparerClasses);

        List<IBankDataContentPreparer> bankDataContentPreparers =
            makeBankDataContentPreparers(bankPreparerClasses);

        return new PreparerEngine(userDataContentPreparers, bankDataContentPreparers);
    }

    private PreparerEngine buildBudgetEngine(String userPreparerClasses, String bankPreparerClasses) {
        List<IUserDataContentPreparer> userDataContentPreparers =
            makeBudgetUserDataContentPreparers(userPreparerClasses);

        List<IBankDataContentPreparer> bankDataContentPreparers =
            makeBudgetBankDataContentPreparers(bankPreparerClasses);

        return new PreparerEngine(userDataContentPreparers, bankDataContentPreparers);
    }

    private List<IUserDataContentPreparer> makeUserDataContentPreparers(String otherUserPreparers) {
        List<IUserDataContentPreparer> userDataContentPreparers = new ArrayList<>();

        // Built-ins go first, so configured classes run after them and write into the same map.
        userDataContentPreparers.add(CONTENT_PREPARER_COMPONENT);
        userDataContentPreparers.add(CARD_NUMBER_PREPARER);

        if (Util.isNotEmpty(otherUserPreparers)) {
            userDataContentPreparers.addAll(load(otherUserPreparers));
        }

        return userDataContentPreparers;
    }

    private List<IBankDataContentPreparer> makeBankDataContentPreparers(String otherBankPreparers) {

        List<IBankDataContentPreparer> bankDataContentPreparers = new ArrayList<>();

        bankDataContentPreparers.add(BASE_CONTENT_PREPARER);
        bankDataContentPreparers.add(STAMPS_CONTENT_PREPARER);
        bankDataContentPreparers.add(SIGN_CONTENT_PREPARER);
        bankDataContentPreparers.add(ATTACHMENTS_PREPARER);

        if (Util.isNotEmpty(otherBankPreparers)) {
            bankDataContentPreparers.addAll(load(otherBankPreparers));
        }

        // The print component always runs last, after any configured bank preparers.
        bankDataContentPreparers.add(PRINT_PREPARER_COMPONENT);

        return bankDataContentPreparers;
    }

    private List<IUserDataContentPreparer> makeBudgetUserDataContentPreparers(
        String otherUserPreparers) {

        List<IUserDataContentPreparer> userDataContentPreparers = new ArrayList<>();

        userDataContentPreparers.add(CONTENT_PREPARER_COMPONENT);

        if (Util.isNotEmpty(otherUserPreparers)) {
            userDataContentPreparers.addAll(load(otherUserPreparers));
        }

        return userDataContentPreparers;
    }

    private List<IBankDataContentPreparer> makeBudgetBankDataContentPreparers(String otherBankPreparers) {

        List<IBankDataContentPreparer> bankDataContentPreparers = new ArrayList<>();

        if (Util.isNotEmpty(otherBankPreparers)) {
            bankDataContentPreparers.addAll(load(otherBankPreparers));
        }

        bankDataContentPreparers.add(PRINT_PREPARER_COMPONENT);

        return bankDataContentPreparers;
    }

    /**
     * The cast is unchecked because of erasure. A loaded class is checked against the preparer
     * interface only when an engine reads it from its list.
     */
    private <Preparer> List<Preparer> load(String textClasses) {
        List<Preparer> preparers = new ArrayList<>();
        // For "a.X;b.Y" two names are tried. Spaces are not trimmed, an empty segment as in
        // "a.X;;b.Y" fails Class.forName and is logged, and a trailing ";" yields no segment.
        for (String className : textClasses.split(";")) {
            try {
                // Requires an accessible no-argument constructor. Any exception is logged and that
                // class is skipped, so the engine runs with the rest.
                preparers.add((Preparer) Class.forName(className).newInstance());
            } catch (Exception e) {
                logService.logError("Не удалось создать класс '" + className + "'", e);
            }
        }

        return preparers;
    }

}
