/*
 * Splits a double into a sign, its significant decimal digits and a base-ten exponent, working
 * from Double.toString. NaN and the infinities are marked in special instead and get no digits.
 * setValue can be called again, which reuses the 256-slot digit buffer.
 */
package com.melrinia.ui;

class DecimalDouble {
    char digits [];
    int digitCount;
    int exponent;
    String special;
    int sign;
    final DoubleFormatter owner;

    private void allocate() {
        digits = new char [256];
        digitCount = 0;
    }

    DecimalDouble(DoubleFormatter owner, double value) {
        this.owner = owner;
        digits = null;
        digitCount = 0;
        exponent = 0;
        special = null;
        sign = 1;

        allocate ();
        setValue (value);
    }

    DecimalDouble(DoubleFormatter owner) {
        this.owner = owner;
        digits = null;
        digitCount = 0;
        exponent = 0;
        special = null;
        sign = 1;

        allocate ();
        setValue (0.0);
    }

    void setSpecial(double value) {
        special = null;
        sign = 1;

        if (Double.isNaN (value)) {
            special = "nan";
        }
        else if (value == Double.POSITIVE_INFINITY) {
            special = "inf";
        }
        else if (value == Double.NEGATIVE_INFINITY) {
            special = "inf";
            sign = -1;
        }
        else if (value == 0.0) {
            long bits = Double.doubleToLongBits (value);

            // Zero needs the sign bit, because -0.0 compares equal to 0.0 and is not below it.
            if ((bits & 0x8000000000000000L) == 0) {
                sign = 1;
            }
            else {
                sign = -1;
            }
        }
        else if (value < 0.0) {
            sign = -1;
        }
    }

    void setValue(double value) {
        digitCount = 0;
        exponent = 0;

        setSpecial (value);

        if (special != null) {
            return;
        }

        if (value != 0.0) {
            if (value < 0) {
                value = -value;
            }

            String str = Double.toString (value);
            int length = str.length ();
            int pt = -1;
            int ind = 0;
            char ch;

            // leading zeroes
            while ((ind < length) && 
                ((ch = str.charAt (ind)) == '.' || ch == '0')) {
                // A point met among the leading zeros is recorded, so the exponent can still be
                // derived for values below one.
                if (ch == '.') {
                    pt = ind;
                }

                ind++;
            }

            // significant digits up to the exponent mark
            digitCount = 0;
            while (ind < length) {
                ch = str.charAt (ind);

                if (ch == '.') {
                    pt = ind;
                }
                else {
                    if (ch == 'e' || ch == 'E') {
                        break;
                    }

                    // Trailing zeros are kept, so 1.0 yields the digits "10" with exponent 0.
                    digits [digitCount++] = ch;
                }

                ind++;
            }

            if (ind < length) {
                // For "1.0E10" the E part gives 10, and the point adjustment below adds 1-(3-2),
                // which is 0.
                exponent = Integer.parseInt (str.substring (ind + 1));
            }
            else {
                exponent = 0;
            }

            if (pt == -1) {
                exponent += digitCount - 1;
            }
            else {
                // This gives the exponent of the first significant digit: the point position minus
                // the count of characters before that digit. For "123.45" (pt 3, ind 6, five
                // digits) that is 2. For "0.00123" (pt 1, ind 7, three digits) it is -3.
                exponent += pt - (ind - digitCount);
            }


        }
        else {
            // Zero of either sign is stored as the single digit 0 with exponent 0.
            digits [0] = '0';
            digitCount = 1;
        }

    }
}
