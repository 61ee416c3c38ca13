package com.melrinia.ui;

/**
 * What a ControlListFilter reads: the type of the recipient control lists it matches against
 * (content.0 of rcpt_control_list: 0 black lists, 1 white lists), under the name the filter reads.
 */
class FilterSettings {
    final int currencyCode;

    FilterSettings(int listType) {
        this.currencyCode = listType;
    }
}
