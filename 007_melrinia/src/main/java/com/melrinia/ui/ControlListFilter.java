/*
 * Finds control-list recipients that match a request document and hands each match to a subclass.
 * query first maps list ids to list names for the currency given by getSettings, and returns an
 * empty list when there are none. It then scans every recipient record, keeping those whose list
 * is in the map and whose pattern fields all match the request. For at most one recipient per list
 * it calls handleMatch, until that returns STOP. If no list matched, addFallbackRecipient is
 * called, and the returned list is unmodifiable.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.core.RcptControlListInfo;
import com.melrinia.sinker.core.RcptControlListRecipientsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ControlListFilter implements ExportQuery {

    /**
     * Maps recipient-record field names, whose values are patterns, to the request field each one
     * is compared against.
     */
    private static final Map FIELD_ALIASES = new HashMap();

    static {
        FIELD_ALIASES.put("RCPT_NAME", "rcpt_name");
        FIELD_ALIASES.put("INN", "rcpt_inn");
        FIELD_ALIASES.put("ACCOUNT", "rcpt_account");
        FIELD_ALIASES.put("BANK_BIC", "rcpt_bic");
    }

    public List query(DatabaseSession session, DocumentContent request) throws Exception {
        List rcpts = new ArrayList();
        Map listNames = buildNameMap(session, getSettings().currencyCode);
        if (listNames.size() == 0) {
            return Collections.unmodifiableList(rcpts);
        }
        Set matchedListIds = new HashSet();
        ObjectQuery q = new ObjectQuery(RcptControlListRecipientsInfo.class, null);
        SortableObjectSet oset = session.query(q);
        for (int i = 0; i < oset.size(); i++) {
            RcptControlListRecipientsInfo o = (RcptControlListRecipientsInfo) oset.getObject(i);
            DocumentContent rc = RecordConverter.buildRecord("rcpt_control_list_recipients", o.content);
            String lid = rc.getValueByName("LIST_ID");
            // matchedListIds makes only the first matching recipient of each list count; later
            // recipients of the same list are skipped.
            if (listNames.containsKey(lid) && !matchedListIds.contains(lid) && matchesAllFields(request, rc)) {
                ProcessingStatus status = handleMatch(rcpts, request, rc, (String) listNames.get(lid));
                matchedListIds.add(lid);
                if (status == ProcessingStatus.STOP) {
                    break;
                }
            }
        }
        if (matchedListIds.size() == 0) {
            addFallbackRecipient(rcpts, request);
        }
        return Collections.unmodifiableList(rcpts);
    }

    private Map buildNameMap(DatabaseSession session, int ccy) throws ChainedException {
        Map listNames = new HashMap();
        // Selects list records whose content fields 6, 0 and 5 equal 0, the currency code and 2.
        // The map keys are external ids turned into strings so that they compare with the LIST_ID
        // strings read from recipient records.
        ObjectQuery q = new ObjectQuery(RcptControlListInfo.class, "content.6=={0} && content.0=={1} && content.5=={2}");
        q.setParameter(0, new Integer(0));
        q.setParameter(1, new Integer(ccy));
        q.setParameter(2, new Integer(2));
        SortableObjectSet oset = session.query(q);
        for (int i = 0; i < oset.size(); i++) {
            RcptControlListInfo o = (RcptControlListInfo) oset.getObject(i);
            DocumentContent rc = RecordConverter.buildRecord("rcpt_control_list", o.content);
            listNames.put(String.valueOf(o.getExternalId()), rc.getValueByName("NAME"));
        }
        return listNames;
    }

    /**
     * A recipient matches only if every aliased field matches. RCPT_NAME is compared as keywords
     * and the others as glob patterns; HashMap key order only decides which failing field ends the
     * loop.
     */
    protected boolean matchesAllFields(DocumentContent request, DocumentContent rcpt) {
        Set fields = FIELD_ALIASES.keySet();
        for (Iterator it = fields.iterator(); it.hasNext();) {
            String rcptField = (String) it.next();
            String pattern = rcpt.getValueByName(rcptField);
            String field = (String) FIELD_ALIASES.get(rcptField);
            PatternType patternType = "RCPT_NAME".equals(rcptField) ? PatternType.KEYWORDS : PatternType.GLOB_REGEXP;
            String docValue = MetaResources.getText(request, field);
            if (!matchValue(pattern, docValue, patternType)) {
                return false;
            }
        }
        return true;
    }

    protected boolean matchValue(String pattern, String value, PatternType patternType) {
        // An empty or null pattern matches anything, even a null value. Otherwise a null value
        // fails, and lowercasing both sides makes matching ignore case.
        if (pattern == null || pattern.length() == 0) {
            return true;
        }
        if (value == null) {
            return false;
        }
        pattern = pattern.toLowerCase();
        value = value.toLowerCase();
        if (patternType == PatternType.GLOB_REGEXP) {
            return globMatches(pattern, value);
        } else if (patternType == PatternType.KEYWORDS) {
            return keywordsMatch(pattern, value);
        }
        throw new RuntimeException("Unknown comparison condition");
    }

    private boolean globMatches(String pattern, String value) {
        // Quotes the whole pattern literally and reopens quoting around each *, which becomes .*.
        // The ^ and $ anchors force a whole-value match, so 40702* matches 40702810 but not
        // 140702.
        String escapedPattern = "^\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E$";
        return value.matches(escapedPattern);
    }

    private boolean keywordsMatch(String pattern, String value) {
        // Words are runs of hyphens, Cyrillic or Latin letters and digits. Every pattern word must
        // appear among the value's words in any order, so "north star" matches "the star of the
        // north".
        List words = Arrays.asList(pattern.split("[^-а-яА-Яa-zA-Z0-9]+"));
        Set checkedWords = new HashSet(Arrays.asList(value.split("[^-а-яА-Яa-zA-Z0-9]+")));
        for (Iterator it = words.iterator(); it.hasNext();) {
            String word = (String) it.next();
            // split yields an empty first element when the text starts with a separator, so empty
            // words are skipped.
            if (word.length() > 0) {
                if (!checkedWords.contains(word)) {
                    return false;
                }
                checkedWords.remove(word);
            }
        }
        return true;
    }

    /**
     * Called once per matching list with that list's name; returning STOP ends the scan.
     */
    protected abstract ProcessingStatus handleMatch(List rcpts, DocumentContent request, DocumentContent rcpt, String listName);
    protected abstract void addFallbackRecipient(List rcpts, DocumentContent request);
    protected abstract FilterSettings getSettings();

}
