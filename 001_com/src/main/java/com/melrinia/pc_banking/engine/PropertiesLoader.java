/*
 * Answers a request with a whitelisted subset of the server's system properties. invoke passes the
 * request's uid to a Response built from getProperties. getProperties reads the whole property map
 * once per call and copies only the names listed in propsList into a new map. No state is shared
 * between calls apart from the static name list.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance fields, so each invoke depends only on the system properties current at that
 * moment.
 */
public class PropertiesLoader implements RequestHandler {

    /**
     * Only these system properties are returned to the client; any other stored property stays
     * hidden. A listed name absent from the system properties is omitted rather than returned as
     * null.
     */
    private static final String[] propsList = new String[] {
        "certificate.client.keyTTL",
        "certificate.company.edit_fields_enable",
        "certificate.company.pd_use_agreement",
        "certificate.company.print.agreement_name",
        "certificate.company.print.bank_employee",
        "certificate.company.print.credit_organization_name",
        "certificate.company.print.enable_kio",
        "certificate.company.print.form",
        "certificate.company.print.head",
        "certificate.company.print.second_person",
        "certificate.employee.print.bank_employee",
        "certificate.employee.print.form",
        "certificate.employee.print.head",
        "certificate.gost2001.check.ignore",
        "certificate.key_generation_date_enable",
        "certificate.print.app_num",
        "certificate.print.bank_name",
        "certificate.print.bank_addr",
        "certificate.print.system_name",
        "certificate.print.copies",
        "certificate.print.security_admin",
        "certificate.print.token_name_variant",
        "client.crypto.type",
        "crypto.GOST3410-2012ECP.paramset",
        "crypto.GOST3410ECP.paramset",
        "documents.check_inn.enable",
        "documents.check_inn_length",
        "documents.extended_chars.enable",
        "documents.investment.placement_return_date.available_dates",
        "documents.payment.enable_budget_control",
        "documents.payment.num_doc.length",
        "field.okpo.length",
        "haron.account_required",
        "haron.accounts_cards_add_allow",
        "haron.card_number.digits",
        "haron.check_account",
        "haron.default_bic",
        "haron.full_name",
        "haron.disable.admin.steps",
        "haron.disable.client.steps",
        "haron.disable.key.steps",
        "haron.password",
        "ibank.version",
        "pcbanking.synchronize.vip_deep",
        "pegasus.force_notification.corporate_channels.list",
        "registry.company.crypto.type",
        "registry.company.crypto.banned_chips",
        "registry.company.fact_addr.enable",
        "registry.employee.crypto.type",
        "registry.notification_phone_required",
        "security.tokens.usb.pin_change_enable",
        "security.tokens.sms.max_attempt_lockout",
        "certificate.gost2001.check.end2019_no_new_keys",
        "certificate.create_gost2001",
        "certificate.use_gost2001",
        "documents.payment.735P_199N.start_date"
    };

    @Override
    public boolean isReadOnly() {
        // Returning true marks the handler as read-only, which matches getProperties only reading
        // SystemProperties and never writing them.
        return true;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        // The request uid is echoed so the reply pairs with its call. If only "client.crypto.type"
        // and "haron.full_name" are stored among the listed names, the body holds exactly those
        // two entries.
        return new Response(request.uid, getProperties(), "object");
    }

    /**
     * Returns a fresh map on each call; an error reading system properties is logged and rethrown
     * with code 4.
     */
    public Map<String, String> getProperties() throws SinkerException {
        // The map is created before the try, but it is only returned on success; on a
        // CountersException the method throws, so a partly filled map never reaches the caller.
        Map<String, String> result = new HashMap<String, String>();
        try {
            Map<String, String> props = SystemProperties.map();

            // Logs the count of all stored properties, not the count returned, which is usually
            // smaller because only listed names are copied.
            Handler.writeLog("PropertiesLoader: системных свойств - " + props.size());

            for (final String propName : propsList) {
                // containsKey is used rather than a null check on get, so a listed name mapped to
                // null would still be copied as null if the returned map holds such an entry.
                if (props.containsKey(propName)) {
                    result.put(propName, props.get(propName));
                }
            }

        } catch (CountersException e) {
            // The log and the exception use the same message key, so both report the same text.
            Handler.writeLog("PropertiesLoader: " + Messages.get("SystemPropertiesNotFound"), e);
            throw new SinkerException(4, Messages.get("SystemPropertiesNotFound"), e);
        }
        return result;
    }

}
