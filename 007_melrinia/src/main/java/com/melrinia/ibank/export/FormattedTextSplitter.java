package com.melrinia.ibank.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRPrintText;

/**
 * Class for splitting lines at &lt;br/&gt; tags, taking into account HTML
 * formatting tags.
 *
 */
class FormattedTextSplitter {


    private static final Pattern TAG_PATTERN = Pattern.compile("<[bui]>");
    private static final String BR_TAG = "<br/>";
    private static final int BR_TAG_LENGTH = BR_TAG.length();

    private FormattedTextSplitter() {
    }

    static List splitLines(JRPrintText text) {
        Object value = text.getValue();
        String s = value == null ? text.getFullText() : value.toString();

        if (s == null) {
            // A missing value prints as the literal text "null".
            return Collections.singletonList("null");
        }

        return splitLines(s);
    }

    /**
     * Returns a list of strings made up from splitting the supplied string at
     * &lt;br/&gt; tags, taking into account that some format tags span
     * multiple lines.
     *
     * @param s the string to split
     * @return a list of strings
     */
    static List splitLines(String s) {

        List sourcePaths = new ArrayList(findFormatTags(s));

        //scan for breaks
        List breaks = new ArrayList();
        // Records the start index of every <br/> tag.
        for (int i = 0; (i = s.indexOf(BR_TAG, i)) != -1; i++) {
            breaks.add(i);
        }

        // match breaks with source paths
        Map mapped = new TreeMap(new ReverseIntegerComparator());
        for (Iterator srcPathIter = sourcePaths.iterator(); srcPathIter.hasNext();) {
            SourcePath sp = (SourcePath) srcPathIter.next();
            for (Iterator breakIter = breaks.iterator(); breakIter.hasNext();) {
                int pos = (Integer) breakIter.next();
                // A tag that is open across a break must be closed before the break and reopened
                // after it.
                if (sp.offset < pos && sp.limit > pos) {
                    // this path contains this break
                    List l = (List) mapped.get(pos);
                    if (l == null) {
                        l = new ArrayList();
                    }
                    l.add(sp);
                    mapped.put(pos, l);
                }
            }
        }

        // build enclosures
        StringBuilder text = new StringBuilder(s);
        for (Iterator iter = mapped.keySet().iterator(); iter.hasNext();) {
            int breakPos = (Integer) iter.next();
            List spList = (List) mapped.get(breakPos);

            StringBuilder enclosures = new StringBuilder(BR_TAG);
            for (Iterator spIter = spList.iterator(); spIter.hasNext();) {
                SourcePath sp = (SourcePath) spIter.next();
                // Closing tags are prepended and opening tags appended, so for nested tags the
                // outermost closes last.
                enclosures.insert(0, sp.slashedPath).append(sp.source);
            }
            text.replace(breakPos, breakPos + BR_TAG_LENGTH, enclosures.toString());
        }

        // The -1 limit keeps trailing empty lines.
        return Arrays.asList(text.toString().split(BR_TAG, -1));
    }

    /**
     * Returns a list of {@link SourcePath formatting tag sources}
     *
     * @param s the string to split
     * @return list of formatting tags
     */
    private static List findFormatTags(String s) {
        int post = 0;
        List tags = new ArrayList();
        Matcher tagMatcher = TAG_PATTERN.matcher(s);
        while (tagMatcher.find()) {
            SourcePath tag = new SourcePath(tagMatcher.group());
            post = s.indexOf(tag.source, post);
            tag.offset = post;
            // The limit is -1 if the tag is never closed, so that tag never spans a break.
            tag.limit = s.indexOf(tag.slashedPath, post);
            tags.add(tag);
            post++;
        }
        return tags;
    }
}
