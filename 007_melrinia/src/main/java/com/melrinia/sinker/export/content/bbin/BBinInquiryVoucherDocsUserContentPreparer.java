/*
 * Supplies the fixed sort keys VOUCH_LST then CTS, in that order, to the shared inquiry preparer.
 */
package com.melrinia.sinker.export.content.bbin;

import com.melrinia.sinker.export.content.AbstractInquiryUserContentPreparer;

import java.util.Arrays;
import java.util.List;

public class BBinInquiryVoucherDocsUserContentPreparer extends AbstractInquiryUserContentPreparer {
    @Override
    protected List getSortKeys() {
        return Arrays.asList("VOUCH_LST", "CTS");
    }
}
