package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfOrganization;

import java.util.Map;

/**
 * @see InfOrganization
 */
public class InfOrganizationImpl implements InfOrganization {

    private Map<String, String> organization;

    public InfOrganizationImpl(Map<String, String> organization) {
        this.organization = organization;
    }

    /**
     * Paths are looked up as given, with no name translation; an absent key returns null.
     */
    @Override
    public Object getAttribute(String path) {
        // todo Здесь точно также должен использоваться ContentMeta для
        // трансляции из внешних имен атрибутов во внутренние
        return organization.get(path);
    }

    @Override
    public String getName() {
        return null;
    }
}
