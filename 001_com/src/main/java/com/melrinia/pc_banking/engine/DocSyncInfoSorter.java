/*
 * Groups DocSyncInfo entries into buckets by a priority taken from the document type, then returns
 * them bucket by bucket. Lower priority numbers come out first, and entries keep their insertion
 * order within each bucket.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.core.PersistentDocument;

import java.util.Vector;

class DocSyncInfoSorter
{
    public static final int FIRST = 0;
    public static final int LAST = 4;

    /**
     * There is one Vector for each priority from FIRST to LAST inclusive, so getPriority must
     * return a value in that range.
     */
    private Vector[] queue = new Vector[LAST + 1];

    public DocSyncInfoSorter()
    {
        for (int i = 0; i < queue.length; i++)
        {
            queue[i] = new Vector();
        }
    }

    public void add(DocSyncInfo info)
    {
        PersistentDocument doc = info.getDocument();
        String docType = doc.getType();
        int priority = getPriority(docType);
        queue[priority].addElement(info);
    }

    /**
     * Unlisted types fall back to FIRST, and a type such as doc/delivery_x matches the prefix
     * branch and gets 3. The type must be non-null, because the prefix test dereferences it.
     */
    private int getPriority(String docType)
    {
        int priority = FIRST;

        if ("doc/encashment_registry".equals(docType))
            priority = 1;
        else if ("doc/channels_settings".equals(docType))
            priority = 2;
        else if (docType.startsWith("doc/delivery_"))
            priority = 3;
        else if (docType.equals("doc/budget_expense_list"))
            priority = 4;

        return priority;
    }

    public Vector getAll()
    {
        Vector all = new Vector();

        for (int i = 0; i < queue.length; i++)
        {
            Vector bucket = queue[i];
            int sz = bucket.size();
            for (int j = 0; j < sz; j++)
            {
                all.addElement(bucket.elementAt(j));
            }
        }

        return all;
    }
}
