/*
 * Splits HTML-marked text into lines at each <br/> and keeps <b>, <u> and <i> formatting valid on
 * every line. Any such tag that spans a break is closed before the break and reopened after it.
 * The spanned breaks are rewritten from the end of the string backward, and then the text is
 * split.
 */
package com.melrinia.ibank.print;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRPrintText;

class HtmlTextSplitter {

    private static final Pattern PATTERN = Pattern.compile("<[bui]>");
    private static final String BR = "<br/>";
    private static final int BR_LENGTH = BR.length();

    private HtmlTextSplitter() { }

    static List<String> splitHtmlText(JRPrintText parentText) {
        Object value = parentText.getValue();
        // The value takes priority over the full text; when both are null, the result is a
        // one-element list holding the literal string "null".
        String html = value == null ? parentText.getFullText() : value.toString();
        if (html == null) {
            return Collections.singletonList("null");
        }
        return splitHtmlText(html);
    }

    /**
     * Разбиение текста на строки по переносам &lt;br/&gt;
     * Если тег поставлен над несколькими переносами строк, тег закрывает и открывает в тех же координатах, что и разрыв
     *
     * @param html исходноый текст с html тегами, включая &lt;br&gt; и форматирование текста
     * @return список строк
     */
    static List<String> splitHtmlText(String html) {
        List<Tag> tags = new ArrayList<>(getTagIndexes(html));
        List<Integer> brBounds = new ArrayList<>();
        for (int index = 0; (index = html.indexOf(BR, index)) != -1; index++) {
            brBounds.add(index);
        }
        Map<Integer, List<Tag>> tagsByBr = new TreeMap<>(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return -o1.compareTo(o2); //сначала разбираем с конца, чтобы индексы не смещались
            }
        });
        for (Tag tag : tags) {
            for (Integer brBound : brBounds) {
                // A tag spans a break only if it opens before the break and closes after it. A tag
                // with no closing tag has endIndex -1, so it is never split.
                if (tag.beginIndex < brBound && tag.endIndex > brBound) {
                    List<Tag> tagList = tagsByBr.get(brBound);
                    if (tagList == null) {
                        tagList = new ArrayList<>();
                    }
                    tagList.add(tag);
                    tagsByBr.put(brBound, tagList);
                }
            }
        }
        StringBuilder html2 = new StringBuilder(html);
        for (int brBound : tagsByBr.keySet()) {
            StringBuilder replace = new StringBuilder(BR);
            for (Tag tag : tagsByBr.get(brBound)) {
                // Each tag prepends its closing tag and appends its opening tag, so for tags b
                // then i the break becomes </i></b><br/><b><i>, which nests correctly.
                replace.insert(0, tag.endTag).append(tag.beginTag);
            }
            html2.replace(brBound, brBound + BR_LENGTH, replace.toString());
        }
        // For example, "<b>a<br/>b</b>" becomes "<b>a</b><br/><b>b</b>" and splits into "<b>a</b>"
        // and "<b>b</b>". Limit -1 keeps a trailing empty line, so "a<br/>" gives "a" and "".
        return Arrays.asList(html2.toString().split(BR, -1));//сохраняем последний пустой элемент
    }

    private static List<Tag> getTagIndexes(String html) {
        int index = 0;
        List<Tag> tags = new ArrayList<>();
        Matcher matcher = PATTERN.matcher(html);
        while (matcher.find()) {
            Tag tag = new Tag(matcher.group());
            index = html.indexOf(tag.beginTag, index);
            tag.beginIndex = index;
            tag.endIndex = html.indexOf(tag.endTag, index);
            //если закрывающего тега нет, endIndex равен -1
            tags.add(tag);
            // Moving past this opening means the next indexOf finds the following occurrence, so
            // two <b> tags get distinct begin positions.
            index++;
        }
        return tags;
    }

    static class Tag {
        private String beginTag;
        private String endTag;
        private int beginIndex;
        private int endIndex;

        public Tag(String beginTag) {
            this.beginTag = beginTag;
            endTag = new StringBuilder(beginTag).insert(1, '/').toString();
        }
    }
}
