/*
 * Checks a TypedContent against the field definitions that ContentConverter supplies for its type,
 * descending one level into list fields. checkFieldsToUnsupportedChars throws SinkerException code
 * 4 with a message naming the first offending field, while checkRequiredFields returns the first
 * missing required field, or null when none is missing. Character checks apply only to fields
 * formatted as text or fixed-text.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.content.TypedContentList;
import com.melrinia.util.Utils;

import java.text.MessageFormat;
import java.util.List;

class ContentChecker {

    private ContentChecker() {}

    static void checkFieldsToUnsupportedChars(TypedContent content, boolean isStrictMode) throws SinkerException {
        ContentMeta docDef = ContentConverter.getDocDef(content.getType());
        for (ContentField f : docDef.getFields()) {
            if (f.isListField()) {
                String message;
                List<TypedContent> list = content.getListField(f.getName()).getList();
                for (int i = 0; i < list.size(); i++) {
                    for (ContentField subField : f.getFields()) {
                        // Records are numbered from 1 in the message, so a bad value in the third
                        // record reads "N 3".
                        if ((message = findUnsupportedChars(list.get(i).get(subField.getName()), subField, isStrictMode)) != null)
                            throw new SinkerException(4,
                                    MessageFormat.format("Недопустимые символы в поле \"{0}\" записи N {1}: {2}",
                                            subField.getDescription(), (i + 1), message));
                    }
                }
            } else {
                String message;
                if ((message = findUnsupportedChars(content.get(f.getName()), f, isStrictMode)) != null)
                    throw new SinkerException(4,
                            MessageFormat.format("Недопустимые символы в поле \"{0}\": {1}", f.getDescription(), message));
            }
        }
    }

    static ContentField checkRequiredFields(TypedContent content) {
        ContentMeta docDef = ContentConverter.getDocDef(content.getType());
        for (ContentField f : docDef.getFields()) {
            if (f.isRequired()) {
                if (f.isListField()) {
                    String fldValue;
                    TypedContentList fldList = content.getListField(f.getName());
                    List<TypedContent> fldGroups = fldList.getList();
                    // A required list with no records counts as missing, and the list field itself
                    // is returned.
                    if (fldGroups.isEmpty()) {
                        return f;
                    }
                    for (TypedContent fldSet : fldGroups) {
                        // Every sub-field of a required list must be non-empty in every record,
                        // whatever its own required flag, and the first gap returns the sub-field
                        // rather than the list.
                        for (ContentField sub : f.getFields()) {
                            if ((fldValue = fldSet.get(sub.getName())) == null || fldValue.isEmpty()) {
                                return sub;
                            }
                        }
                    }
                } else {
                    String fldValue;
                    if ((fldValue = content.get(f.getName())) == null || fldValue.isEmpty()) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    private static String findUnsupportedChars(String fldValue, ContentField field, boolean isStrictMode) {
        // The formatter is compared case-insensitively; restricted fields use
        // Utils.findUnsupportedChars with the strict flag, other fields get only the cp1251 check,
        // and any other formatter never reports a problem.
        String fmt = field.getFormater().toLowerCase();
        if (("text".equals(fmt) || "fixed-text".equals(fmt))) {
            if (field.isRestrictChars()) {
                return Utils.findUnsupportedChars(fldValue, isStrictMode);
            } else {
                return Utils.findCp1251UnsupportedChars(fldValue);
            }
        }
        return null;
    }

}
