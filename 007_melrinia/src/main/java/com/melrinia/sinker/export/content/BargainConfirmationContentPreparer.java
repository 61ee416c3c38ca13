/*
 * Builds a QUESTIONS list for a bargain confirmation from content slot 7, holding answer rows, and
 * slot 6, holding question rows. Answers are grouped by the question number in their first field,
 * then each question row is given the group whose number equals its zero-based position.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.sinker.core.PersistentDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BargainConfirmationContentPreparer  implements IBankDataContentPreparer {

    public boolean accepts(PersistentDocument doc) {
        return true;
    }

    @SuppressWarnings("unchecked")
    public void fillContent(PersistentDocument doc, History hist, Map content) {
        Object[] docContent = doc.getContent();
        Map map = new HashMap();
        for (int i = 0; i < ((Object[]) docContent[7]).length; i++) {
            Object[] item = (Object[]) ((Object[]) docContent[7])[i];
            Map details = new HashMap();
            // Answer rows hold the question index at 0, text at 1, a "1" selection flag at 2 and
            // the comment at 5; the index becomes a boxed Integer key.
            int id = ((Long) item[0]).intValue();
            details.put("ANSWER_TEXT", item[1]);
            details.put("ANSWER_SELECTED", "1".equals(item[2]));
            details.put("COMMENT_TEXT", item[5]);
            List items = (List) map.get(id);
            if (items == null) {
                items = new ArrayList();
                map.put(id, items);
            }
            items.add(details);
        }

        List qDetails = new ArrayList();
        boolean oneQuestion = ((Object[]) docContent[6]).length == 1;
        int i = 0;
        for (Object row : (Object[]) docContent[6]) {
            Map details2 = new HashMap();
            details2.put("QUESTION_TEXT", ((Object[]) row)[0]);
            // A single question gets no number prefix; otherwise numbering is one-based, e.g. the
            // third question gets "3. ".
            if (!oneQuestion)
                details2.put("ANSWER_NUM", (i + 1) + ". ");
            // A question with no answers gets a null ANSWERS_LIST.
            details2.put("ANSWERS_LIST", map.get(i));
            qDetails.add(details2);
            i++;
        }
        content.put("QUESTIONS", qDetails);
    }
}
