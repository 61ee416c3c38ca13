/*
 * Maps the ordinals of four RecipientListType constants to case numbers 1 to 4 and leaves every
 * other slot at 0. Each assignment catches NoSuchFieldError, so a constant missing at run time
 * leaves its slot at 0 instead of failing class initialization.
 */
package com.melrinia.ui;

class TypeSwitchMap
{
    static final int[] recipientListTypeIndex = new int[RecipientListType.values().length];

    static
    {
        try { recipientListTypeIndex[RecipientListType.BENEFICIARIES.ordinal()] = 1; }
        catch(NoSuchFieldError x){ }
        try { recipientListTypeIndex[RecipientListType.MBENEFICIARIES.ordinal()] = 2; }
        catch(NoSuchFieldError x){ }
        try { recipientListTypeIndex[RecipientListType.RECIPIENTS.ordinal()] = 3; }
        catch(NoSuchFieldError x){ }
        try { recipientListTypeIndex[RecipientListType.MRECIPIENTS.ordinal()] = 4; }
        catch(NoSuchFieldError x){ }
    }
}
