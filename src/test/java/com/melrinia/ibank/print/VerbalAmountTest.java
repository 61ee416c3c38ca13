package com.melrinia.ibank.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Amounts in words with the coins always printed, as the print forms ask for. */
class VerbalAmountTest {

    @Test
    void wholeAmountWithForcedCoins() {
        assertEquals("Five 25/100", Util.amountToEnVerbal(new BigDecimal("5.25"), true));
        assertEquals("Five 0/1", Util.amountToEnVerbal(new BigDecimal("5"), true));
    }
}
