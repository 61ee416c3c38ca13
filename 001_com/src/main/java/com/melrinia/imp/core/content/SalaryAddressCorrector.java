package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.ioc.Inject;
import com.melrinia.imp.core.source.ICladdrSource;
import com.melrinia.imp.core.source.IClientSource;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.imp.core.utils.ImportUtils;

/**
 * Обработчик операции приведения адреса в зарплатных документах.
 */
@Bean
public class SalaryAddressCorrector {
    /**
     * All collaborators come from the container through constructor injection; content is the
     * document being modified in place.
     */
    private final ImportDocument content;
    private final IReferenceSource refSource;
    private final IClientSource clientSource;
    private final ICladdrSource claddrSource;


    public SalaryAddressCorrector(@Inject ImportDocument content
            , @Inject IReferenceSource refSource
            , @Inject IClientSource clientSource
            , @Inject ICladdrSource claddrSource) {
        this.content = content;
        this.refSource = refSource;
        this.clientSource = clientSource;
        this.claddrSource = claddrSource;
    }

    /**
     * Дополняет страну адреса по справочнику стран (по коду или по наименованию),
     * а для России при запрещённом редактировании адреса берёт адрес из классификатора адресов
     *
     * @param addressField - основное поле
     * @param okatoField - дополнительное поле, передаваемое в классификатор адресов
     */
    public void apply(String addressField, String okatoField) {
        // Country fields are derived by suffix, for example ADDR gives ADDR_COUNTRY_CODE and
        // ADDR_COUNTRY.
        String countryCodeField = addressField + "_COUNTRY_CODE";
        String countryField = addressField + "_COUNTRY";
        String countryCode = content.get(countryCodeField);
        String country = content.get(countryField);

        InfReference referenceCountry;
        // A code takes priority: when present, only the name is refreshed from the reference, and
        // the name is not used for lookup even if the code is unknown.
        if (!ImportUtils.isEmpty(countryCode)) {
            String refCountry;
            if (null != (refCountry = refSource.getReferenceTopicField(
                    "country", "CODE", countryCode, "COUNTRY"))) {
                content.put(countryField, refCountry);
            }
        } else if (!ImportUtils.isEmpty(country)) {
            referenceCountry = refSource.getReference("country");
            InfTopic refCountry;
            if ((refCountry = referenceCountry.find(new InfFilter().set("COUNTRY", country))) != null) {
                content.put(countryCodeField, refCountry.get("CODE"));
                content.put(countryField, refCountry.get("COUNTRY"));
            }
        }

        /* При выключенном редактировании адреса для России адрес берётся из классификатора */
        if (!"true".equals(clientSource.getClientProperty("documents.salary.address_can_edit"))
                && "Россия".equalsIgnoreCase(content.get(countryField))) {
            InfTopic address = claddrSource.getAddress(content, addressField, okatoField);
            // Every field returned by the address classifier overwrites the document, replacing
            // any address entered manually.
            content.putAll(address);
        }
    }
}
