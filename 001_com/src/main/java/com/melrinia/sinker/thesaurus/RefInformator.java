package com.melrinia.sinker.thesaurus;

import com.melrinia.imp.core.content.InfTopic;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.ContentMetaParser;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.PlainRef;
import com.melrinia.sinker.web.protocol.Content;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Сведения о справочниках: классы с аннотацией {@link Ref}, их описания (XML-описание "ref/тип",
 * поставляемое страницей) и преобразование записей в Content и обратно.
 */
public final class RefInformator {
    public static final RefInformator REF_INFORMATOR = new RefInformator();

    /**
     * Классы справочников программы.
     */
    private static final List<Class<? extends IRef>> REF_CLASSES = Arrays.asList(
            com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo.class,
            com.melrinia.sinker.core.AcceptCriteriaInfo.class,
            com.melrinia.sinker.core.AcceptLimitsInfo.class,
            com.melrinia.sinker.core.AcceptRuleClausesInfo.class,
            com.melrinia.sinker.core.AcceptRuleInfo.class,
            com.melrinia.sinker.core.BankBranchInfo.class,
            com.melrinia.sinker.core.BanksDetailsHistory.class,
            com.melrinia.sinker.core.BenInfo.class,
            com.melrinia.sinker.core.BranchInfo.class,
            com.melrinia.sinker.core.BudgetAccountsInfo.class,
            com.melrinia.sinker.core.BudgetCodeSectionInfo.class,
            com.melrinia.sinker.core.BudgetCodesRefInfo.class,
            com.melrinia.sinker.core.BudgetInfo.class,
            com.melrinia.sinker.core.BudgetItemInfo.class,
            com.melrinia.sinker.core.CBCInfo.class,
            com.melrinia.sinker.core.CardTypesCurrencyInfo.class,
            com.melrinia.sinker.core.CashReportType.class,
            com.melrinia.sinker.core.CladdrRef.class,
            com.melrinia.sinker.core.ClearingCurrencyInfo.class,
            com.melrinia.sinker.core.CommissionKind.class,
            com.melrinia.sinker.core.CommonCardTypesInfo.class,
            com.melrinia.sinker.core.ContractPayer.class,
            com.melrinia.sinker.core.CountryInfo.class,
            com.melrinia.sinker.core.CurmContractRemovalReason.class,
            com.melrinia.sinker.core.CurrencyInfo.class,
            com.melrinia.sinker.core.CustomsInstitution.class,
            com.melrinia.sinker.core.DefAccountInfo.class,
            com.melrinia.sinker.core.DefBankInfo.class,
            com.melrinia.sinker.core.DefMailboxInfo.class,
            com.melrinia.sinker.core.ExtAccountsInfo.class,
            com.melrinia.sinker.core.GeneralAgreement.class,
            com.melrinia.sinker.core.HcsProvider.class,
            com.melrinia.sinker.core.KbkUnused.class,
            com.melrinia.sinker.core.MailboxInfo.class,
            com.melrinia.sinker.core.PaymentDeliveryOrderInfo.class,
            com.melrinia.sinker.core.PaymentType.class,
            com.melrinia.sinker.core.PrintFormsSettings.class,
            com.melrinia.sinker.core.Rate.class,
            com.melrinia.sinker.core.RateKind.class,
            com.melrinia.sinker.core.RcptChargeAccountsInfo.class,
            com.melrinia.sinker.core.RcptControlListBanksInfo.class,
            com.melrinia.sinker.core.RcptControlListInfo.class,
            com.melrinia.sinker.core.RcptControlListRecipientsInfo.class,
            com.melrinia.sinker.core.RcptInfo.class,
            com.melrinia.sinker.core.RussianSWIFTInfo.class,
            com.melrinia.sinker.core.SalaryCardTypesInfo.class,
            com.melrinia.sinker.core.SalaryEmployeesInfo.class,
            com.melrinia.sinker.core.SalaryPaymentTypesInfo.class,
            com.melrinia.sinker.core.SalaryTransitAccountsInfo.class,
            com.melrinia.sinker.core.ServiceType.class
    );

    private final Map<String, Class<? extends IRef>> classes = new HashMap<>();
    private final Map<String, ContentMeta> metas = new HashMap<>();
    private final RefConverter converter = new RefConverter();

    private RefInformator() {
    }

    /**
     * Регистрирует классы справочников по типу и псевдониму; описания загружаются заново.
     */
    public static void init() {
        REF_INFORMATOR.register();
    }

    private synchronized void register() {
        classes.clear();
        metas.clear();
        for (Class<? extends IRef> cls : REF_CLASSES) {
            Ref ref = cls.getAnnotation(Ref.class);
            classes.put(ref.type(), cls);
            if (!ref.alias().isEmpty()) {
                classes.put(ref.alias(), cls);
            }
        }
    }

    public synchronized Class<? extends IRef> getRefClass(String type) {
        if (classes.isEmpty()) {
            register();
        }
        Class<? extends IRef> cls = classes.get(type);
        if (cls == null) {
            throw new IllegalArgumentException("Неизвестный справочник '" + type + "'");
        }
        return cls;
    }

    /**
     * Классы справочников с указанной политикой обновления и, кроме них, перечисленные.
     */
    public List<Class<?>> getRefClasses(RefUpdateScheme scheme, Class<?>... more) {
        List<Class<?>> result = new ArrayList<>();
        for (Class<? extends IRef> cls : REF_CLASSES) {
            if (cls.getAnnotation(Ref.class).scheme() == scheme) {
                result.add(cls);
            }
        }
        for (Class<?> cls : more) {
            if (!result.contains(cls)) {
                result.add(cls);
            }
        }
        return result;
    }

    public boolean isClientSchema(Class<?> refClass) {
        Ref ref = refClass.getAnnotation(Ref.class);
        return ref != null && ref.scheme() == RefUpdateScheme.TUS_CLIENT;
    }

    @SuppressWarnings("unchecked")
    public synchronized ContentMeta getRefMeta(String type) {
        Class<? extends IRef> cls = getRefClass(type);
        String refType = cls.getAnnotation(Ref.class).type();
        ContentMeta meta = metas.get(refType);
        if (meta == null) {
            meta = new ContentMetaParser().parseMeta(Handler.getDocDefenition("ref/" + refType), (Class<IRef>) (Class<?>) cls);
            metas.put(refType, meta);
        }
        return meta;
    }

    public AbstractRef createRef(String type) {
        try {
            return (AbstractRef) getRefClass(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Невозможно создать запись справочника '" + type + "'", e);
        }
    }

    public <T extends AbstractRef> T createRef(Class<?> refClass, boolean byName, Content content) {
        return createRef(refClass.getAnnotation(Ref.class).type(), byName, content);
    }

    /** The record comes back as the type the caller holds it in (ContentRef, PlainRef...). */
    @SuppressWarnings("unchecked")
    public <T extends AbstractRef> T createRef(String type, boolean byName, Content content) {
        return (T) converter.toRef(type, byName, content);
    }

    public ContentRef createContentRef(String type) {
        return (ContentRef) createRef(type);
    }

    public PlainRef createPlainRef(String type) {
        return (PlainRef) createRef(type);
    }

    /**
     * Запись раздела справочника sid по номерам полей из значений, заданных по именам полей.
     */
    public Content createContent(String sid, Map<String, String> data, boolean updateCreatorInfo) {
        Content content = new Content();
        for (ContentField field : getRefMeta(sid).getFields()) {
            String id = String.valueOf(field.getId());
            String value = data.containsKey(field.getName()) ? data.get(field.getName()) : data.get(id);
            content.put(id, value == null ? "" : value);
        }
        return content;
    }

    public Content toContent(boolean byName, AbstractRef ref) {
        return converter.toContent(byName, ref);
    }

    public Content toContent(boolean byName, AbstractRef ref, boolean onlyOnlineFields) {
        return converter.toContent(byName, ref, onlyOnlineFields);
    }

    public Content toContent(InputStream stream) throws IOException {
        return converter.toContent(stream);
    }

    public InfTopic toTopicContent(AbstractRef ref) {
        return converter.toTopicContent(ref);
    }

    public String toDocumentString(boolean byName, AbstractRef ref, boolean writeAll) throws IOException {
        return converter.toDocumentString(byName, ref, writeAll);
    }
}
