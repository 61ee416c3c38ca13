/*
 * Reads local update scenarios from Cp1251-encoded XML, either a whole set from a classpath
 * resource or a single scenario from a file. Each scenario element becomes a Scenario, and each of
 * its child elements becomes an ActionContext. parseSenarios validates every version before
 * delegating to the private parse(XmlElement), then hands the list to Scenarios, which sorts it by
 * version.
 */
package com.melrinia.sinker.update.scenario;

import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Чтение локальных сценариев из файла или ресурса.
 */
public class ScenarioParser {

    /**
     * Чтение всех сценариев.
     *
     * @param resScenarios ресурс со сценариями
     * @return сценарии
     */
    public Scenarios parseSenarios(String resScenarios, Class<?> cl) throws IOException {
        XmlElement root = readXml(resScenarios, cl);
        List<Scenario> list = new ArrayList<>();
        Set<Integer> versionSet = new HashSet<>();
        // Each child of the root is one scenario. A missing version (or an explicit -1), or a
        // version already in versionSet, aborts the whole read with IllegalStateException, so a
        // returned Scenarios never holds two scenarios with the same version.
        for (Enumeration<?> en = root.enumerateChildren(); en.hasMoreElements();) {
            XmlElement scenario = (XmlElement) en.nextElement();
            int version = scenario.getIntAttribute("version", -1);
            if (version == -1) {
                throw new IllegalStateException("Отсутствует версия в описании сценария локального обновления");
            }
            if (!versionSet.add(version)) {
                throw new IllegalStateException("Сценарий с версией '" + version + "' уже существует");
            }
            list.add(parse(scenario));
        }
        return new Scenarios(list);
    }

    /**
     * Чтение сценария.
     *
     * @param resScenario файл со сценарием
     * @return сценарий
     */
    public Scenario parse(File resScenario) throws IOException {
        // A single file skips the version checks done in parseSenarios, so a missing version here
        // becomes 0 instead of an error.
        return parse(readXml(resScenario));
    }

    private Scenario parse(XmlElement element) throws IOException {
        int version = element.getIntAttribute("version", 0);
        // When update_state is absent, SHADOW is used, and getByName also maps any unrecognised
        // name to SHADOW.
        UpdateState updateState = UpdateState.getByName(element.getStringAttribute("update_state", "SHADOW"));
        boolean always = element.getBooleanAttribute("always", "true", "false", false);
        List<ActionContext> list = parseActionContextList(element);
        return new Scenario(version, list, updateState, always);
    }

    private List<ActionContext> parseActionContextList(XmlElement parent) {
        List<ActionContext> list = new ArrayList<>();
        Enumeration<?> en = parent.enumerateChildren();
        while (en.hasMoreElements()) {
            list.add(parseActionContext((XmlElement) en.nextElement()));
        }
        return list;
    }

    private ActionContext parseActionContext(XmlElement parent) {
        String actionName = parent.getName();
        String value;
        String lowerKey;
        Map<String, String> attrs = new HashMap<>();
        // Attribute names are lowercased before storing, so Win and win both land under "win", the
        // key read by getOsActions; Scenarios.findAction reads "id". If two names differ only in
        // case, the later one overwrites the earlier. The element name keeps its original case as
        // the action name.
        for (Enumeration<?> en = parent.enumerateAttributeNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            value = parent.getStringAttribute(key);
            lowerKey = key.toLowerCase();
            attrs.put(lowerKey, value);
        }
        return new ActionContext(actionName, attrs);
    }

    private XmlElement readXml(File file) throws IOException {
        try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Cp1251"))) {
            XmlElement root = new XmlElement();
            root.parseFromReader(in);
            return root;
        }
    }

    private XmlElement readXml(String resource, Class<?> cl) throws IOException {
        // The resource path is resolved through cl, so a path without a leading slash is looked up
        // relative to cl's package. Try-with-resources closes the reader and the underlying stream
        // after parsing.
        try (Reader in = new BufferedReader(
                new InputStreamReader(cl.getResourceAsStream(resource), "Cp1251"))) {
            XmlElement root = new XmlElement();
            root.parseFromReader(in);
            return root;
        }
    }

}
