/*
 * Bean with no phase methods whose only member lists three field names tagged UNUSED_FIELDS; the
 * Arrays.asList list has a fixed size.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.ioc.Bean;
import com.melrinia.imp.core.phase.Fields;

import java.util.Arrays;
import java.util.List;

import static com.melrinia.imp.core.phase.FieldsType.UNUSED_FIELDS;

@Bean
public class InquiryVoucherDocsContentPrepareHandler {
    @Fields(UNUSED_FIELDS)
    public static final List<String> DEPRECATED_FIELDS = Arrays.asList("CTS", "CORRECTION_INDICATOR",
            "CORRECTION_SERIAL_NUM");
}
