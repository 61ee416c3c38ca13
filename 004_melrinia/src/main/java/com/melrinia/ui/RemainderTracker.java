/*
 * Keeps the two latest XML snapshots of account and state data and reports what changed between
 * them. load moves the current snapshot to previous and records, per account number plus currency,
 * the new remainder and whether it rose. The state methods read doc/letter entries from either
 * snapshot, and diffStates sets the changed flag. updateLetterTotals rewrites the letter count and
 * id sum in the current snapshot after copying it to previous. load must run before the other
 * state methods, which read both snapshots.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RemainderTracker
{
    /**
     * On the first load this holds a copy of that same document, so both snapshots start out with
     * the same content.
     */
    private XmlElement prevXML;

    private XmlElement currXML;

    private Map<String, Map<String, Object>> changes = new Hashtable<String, Map<String, Object>>();

    private boolean changed = false;

    public void load(XmlElement xml)
    {
        // On later loads the old current snapshot becomes the previous one as the same object, not
        // a copy.
        if (prevXML == null)
            prevXML = xml.copy();
        else
            prevXML = currXML;
        currXML = xml;
        // A fresh map replaces the old one at the end, so an account whose remainder did not
        // change on this load is not carried over from earlier results.
        Map<String, Map<String, Object>> changes = new Hashtable<String, Map<String, Object>>();
        List<Map<String, String>> prevAccts = RemainderTracker.collectAccounts(prevXML);
        List<Map<String, String>> currAccts = RemainderTracker.collectAccounts(currXML);
        for (int p = 0; p < prevAccts.size(); p++)
        {
            Map<String, String> prevAcct = prevAccts.get(p);
            // Remainders parse as BigDecimal; text that is not a decimal number throws
            // NumberFormatException.
            BigDecimal prevRem = new BigDecimal(prevAcct.get("rem"));
            // Accounts match on number and currency joined, e.g. number A1 with currency USD gives
            // key A1USD. An account present in only one snapshot produces no entry.
            String prevKey = prevAcct.get("num") + prevAcct.get("cur");
            for (int c = 0; c < currAccts.size(); c++)
            {
                Map<String, String> currAcct = currAccts.get(c);
                String currKey = currAcct.get("num") + currAcct.get("cur");
                if (!prevKey.equals(currKey))
                    continue;
                BigDecimal currRem = new BigDecimal(currAcct.get("rem"));
                // BigDecimal.equals also compares scale, so 10.0 against 10.00 counts as a change.
                // The flag then uses compareTo, which finds them equal, and records isRaised as
                // false.
                if (!prevRem.equals(currRem))
                {
                    // isRaised is true only when the new remainder is larger: 100 then 150 gives
                    // true, while 150 then 100 gives false.
                    Boolean flag = new Boolean(prevRem.compareTo(currRem) == -1);
                    Map<String, Object> temp = new Hashtable<String, Object>();
                    temp.put("rem", currRem);
                    temp.put("isRaised", flag);
                    changes.put(prevKey, temp);
                }
            }

        }

        this.changes = changes;
    }

    private static List<Map<String, String>> collectAccounts(XmlElement doc)
    {
        List<Map<String, String>> acctsList = new ArrayList<Map<String, String>>();
        // Walks each Bank child and its Account children. Accounts without a REMAINDER attribute
        // are skipped, so they never appear in changes.
        Enumeration<XmlElement> banks = doc.getChildren("Bank");
        while (banks.hasMoreElements())
        {
            XmlElement bank = banks.nextElement();
            Enumeration<XmlElement> accounts = bank.getChildren("Account");
            while (accounts.hasMoreElements())
            {
                XmlElement account = accounts.nextElement();
                String rem = account.getAttribute("REMAINDER");
                if (rem == null) continue;
                String num = account.getStringValue("NUMBER");
                String cur = account.getStringValue("CURRENCY");
                String type = account.getStringValue("TYPE");
                Map<String, String> accountMap = new HashMap<String, String>();
                accountMap.put("num", num);
                accountMap.put("rem", rem);
                accountMap.put("cur", cur);
                accountMap.put("type", type);
                acctsList.add(accountMap);
            }
        }
        return acctsList;
    }

    public ServerResponse getPreviousState()
    {
        return readStates(prevXML);
    }

    public ServerResponse getCurrentState()
    {
        return readStates(currXML);
    }

    /**
     * Keeps only states of type doc/letter, each under its TYPE with its count and hash. A state
     * without TYPE, or a doc/letter state whose COUNT is missing or not an integer, throws.
     */
    private ServerResponse readStates(XmlElement xml)
    {
        ServerResponse newResponse = new ServerResponse();
        Enumeration<XmlElement> states = xml.getChildren("State");
        while (states.hasMoreElements())
        {
            XmlElement state = states.nextElement();
            String type  = state.getAttribute("TYPE");
            String count = state.getAttribute("COUNT");
            String hash  = state.getAttribute("HASH");
            if (type.equals("doc/letter"))
                newResponse.putState(type, Integer.parseInt(count), hash);
        }
        return newResponse;
    }

    /**
     * newResponse is read from the previous snapshot and oldResponse from the current one. When
     * they differ, the current states are returned and changed is set; otherwise null is returned
     * and changed is cleared.
     */
    public ServerResponse diffStates()
    {
        ServerResponse newResponse = readStates(prevXML);
        ServerResponse oldResponse = readStates(currXML);
        if (!oldResponse.equals(newResponse))
        {
            changed = true;
            return oldResponse;
        } else
        {
            changed = false;
            return null;
        }
    }

    /**
     * Reflects the last load only; updateLetterTotals does not alter the changes map.
     */
    public boolean hasChanges()
    {
        return !changes.isEmpty();
    }

    public Map<String, Map<String, Object>> getChanges()
    {
        return changes;
    }

    public boolean isChanged()
    {
        return changed;
    }

    /**
     * Because previous becomes a copy of the current snapshot before the edit, a following
     * diffStates compares the old totals against the new ones.
     */
    public void updateLetterTotals(List<AbstractAttributes> attributes)
    {
        int unreadCount = 0;
        int unreadId    = 0;
        // Every element is cast to LetterRecord, and the value of each unread record must be a
        // String holding an integer. For example, unread values "12" and "30" give a COUNT of 2
        // and a HASH of 42.
        for (LetterRecord lr : (List<LetterRecord>)(List)attributes)
        {
            if (!lr.isRead())
            {
                unreadCount++;
                unreadId += new Integer((String)lr.getValue()).intValue();
            }
        }

        prevXML = currXML.copy();
        Enumeration states = currXML.getChildren("State");
        while (states.hasMoreElements())
        {
            XmlElement state = (XmlElement)states.nextElement();
            if ("doc/letter".equals(state.getStringValue("TYPE")))
            {
                state.setAttribute("COUNT",  unreadCount);
                state.setAttribute("HASH", unreadId);
                // Only the first doc/letter state is updated.
                break;
            }
        }
    }
}
