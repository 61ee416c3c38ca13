/*
 * Builds one XML reply for a service request from two database queries. Every bank record becomes
 * a "bank" element under "banks". Then each system property whose name appears in a fixed list
 * becomes a "property" element under "properties". Both groups go under a single "xml" root, which
 * is serialized to bytes and returned with the request's query name and the type "xml". A failed
 * query is logged and rethrown as a ServiceException with code 4, so a bank failure ends the call
 * before any properties are read.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.util.ChainedException;
import com.melrinia.ui.Messages;
import com.melrinia.service.Response;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;

public class BankConfigXmlLoader implements RequestHandler {

    /**
     * Returns true for every request, with no condition.
     */
    public boolean usesClientDb(){
        return true;
    }


    public Response handle(ServiceRequest req)
            throws ServiceException {
        XmlElement xml = new XmlElement("xml");

        XmlElement bnks = new XmlElement("banks");
        XmlElement prp = new XmlElement("properties");
        // The names of the properties that may reach the reply. One name is listed twice, but a
        // property still yields only one element, because the scan stops at its first match.
        String[] sysprop = new String[]{            // список подгружаемых системных свойств
             "certificate.print.bank_name"
            ,"certificate.print.bank_addr"
            ,"certificate.print.system_name"
            ,"certificate.print.app_num"
            ,"certificate.print.copies"

            ,"certificate.print.security_admin"

            ,"certificate.print.token_name_variant"

            ,"certificate.company.print.form"
            ,"certificate.company.print.enable_kio"
            ,"certificate.company.print.head"
            ,"certificate.company.print.agreement_name"
            ,"certificate.company.print.bank_employee"

            ,"certificate.company.print.credit_organization_name"
            ,"certificate.company.print.second_person"
            ,"certificate.company.print.enable_kio"

            ,"certificate.company.edit_fields_enable"
            ,"certificate.company.pd_use_agreement"

            ,"certificate.key_generation_date_enable"
            ,"documents.check_inn_length"
            ,"documents.rubles_transfer.enable_budget_control"
            ,"documents.payment.enable_budget_control"
            ,"haron.default_bic"
            ,"haron.check_account"

            ,"haron.password"
            ,"client.crypto.type"
            ,"field.okpo.length"
            ,"documents.payment.num_doc.length"

            ,"haron.disable.client.steps"
            ,"haron.disable.key.steps"
            ,"haron.disable.admin.steps"

            ,"registry.company.crypto.type"
            ,"registry.notification_phone_required"
            ,"registry.company.crypto.banned_chips"

            ,"pegasus.force_notification.corporate_channels.list"

            ,"registry.company.fact_addr.enable"
            ,"haron.account_required"

            ,"crypto.GOST3410ECP.paramset"
            ,"crypto.GOST3410-2012ECP.paramset"

            ,"pcbanking.synchronize.vip_deep"

            ,"security.tokens.mskey.pin_change_enable"

            ,"documents.extended_chars.enable"

            ,"certificate.client.keyTTL"

          };


// Length of the name list, used as the bound of the scan for each property.
int LEN = sysprop.length;


        try {
            ObjectQuery query = new ObjectQuery(iBankBIC.class, null);
            SortableObjectSet banks = SinkerServer.getIbankDb().query(query);
            // When no banks are found, nothing is logged, but an empty "banks" element is still
            // attached below, since that addChild sits outside this check.
            if (banks.size() != 0) {
                SinkerServer.logMessage("BanksLoader: найдено банков - " + banks.size());
                Enumeration iter = banks.enumerate();
                while (iter.hasMoreElements()) {
                    XmlElement elm = new XmlElement("bank");
                    iBankBIC bnk = (iBankBIC) iter.nextElement();
                    elm.setAttribute("bic", bnk.bic);
                    // A null bank name becomes an empty attribute; bic and branchId are passed on
                    // unchanged.
                    elm.setAttribute("name", bnk.name == null ? "" : bnk.name);
                    elm.setAttribute("branch_id",bnk.branchId);
                    bnks.addChild(elm);
                }
            }
            xml.addChild(bnks);
            banks = null;
        } catch (ChainedException ce) {
            SinkerServer.logError("BanksLoader: "+Messages.getMessage("BanksNotFound"), ce);
            // The same localized message is logged and carried in the exception, together with the
            // original cause.
            throw new ServiceException(4, Messages.getMessage("BanksNotFound"), ce);
        }
        try {
            ObjectQuery query = new ObjectQuery(SystemProperty.class, null);
            SortableObjectSet properties = SinkerServer.getIbankDb().query(query);
            if (properties.size() != 0) {
                SinkerServer.logMessage("PropertiesLoader: системных свойств - " + properties.size());

                Enumeration iter = properties.enumerate();
                while (iter.hasMoreElements()) {
                    SystemProperty prop = (SystemProperty) iter.nextElement();
                    // only properties from the list above are passed on
                    int idx = 0;
                    // Linear scan of the list. A property not on the list is compared against
                    // every entry and then dropped, so the cost is properties times list length
                    // comparisons.
                    while (idx < LEN) {
                        if ((prop.name).equals(sysprop[idx])) {
                            XmlElement elm = new XmlElement("property");
                            elm.setAttribute("name", prop.name);
                            elm.setAttribute("value", prop.value);
                            prp.addChild(elm);
                            break;
                        }
                        idx++;
                    }
                }
            }
            // Appended even when nothing matched, so a successful reply always holds "banks"
            // followed by "properties".
            xml.addChild(prp);
        } catch (ChainedException ce) {
            SinkerServer.logError("PropertiesLoader: " + Messages.getMessage("SystemPropertiesNotFound"), ce);
            throw new ServiceException(4, Messages.getMessage("SystemPropertiesNotFound"), ce);
        }
        // String.getBytes() with no argument uses the platform default charset, so the bytes of
        // non-ASCII names and values depend on the server's encoding setting.
        return new Response(req.queryName, xml.toString().getBytes(), "xml");
    }

}
