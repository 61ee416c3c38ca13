/*
 * Stores fixed 8-by-16 tables of 4-bit values, each unpacked from sixteen packed ints, and hands
 * them out only as fresh copies. Seventeen tables are built when the class initializes; tableA is
 * public and the rest are private. equals and hashCode compare every nibble. The static interned
 * Hashtable relies on that to map each table to its own instance by content.
 */
package com.melrinia.security.token.author.securetoken318;

import java.util.Hashtable;

public final class NibbleMatrix
{
    /**
     * The one public table. Each of its ints becomes one column of eight nibbles, with the lowest
     * nibble in row 0.
     */
    public static final NibbleMatrix tableA = new NibbleMatrix(
            new int[] {
                    491156964,
                    -71509830,
                    -727211703,
                    16850370,
                    1400179309,
                    2133820376,
                    -1524787984,
                    1238954670,
                    -1875579354,
                    711610171,
                    1049193601,
                    -413219044,
                    1720759815,
                    -1195171713,
                    -2097456811,
                    -857588845
            }
    );

    /**
     * Private, so only this class can read it. Here its only use is as both key and value in
     * interned.
     */
    private static NibbleMatrix tableB = new NibbleMatrix(
            new int[] {
                    -914100796,
                    1811847314,
                    1550171903,
                    549006565,
                    -1290381431,
                    110686993,
                    -1748993744,
                    -715318616,
                    886702382,
                    -398731917,
                    2121777739,
                    -1347656484,
                    -251484563,
                    1256279815,
                    305082554,
                    -1924887722
            }
    );

    /**
     * Like tableB, private and reached in this class only through the static block that fills
     * interned.
     */
    private static NibbleMatrix tableC = new NibbleMatrix(
            new int[] {
                    -1321472455,
                    -1381665674,
                    -221141277,
                    1506394770,
                    119069576,
                    -903015509,
                    -435208719,
                    -2135910393,
                    1753091162,
                    743714596,
                    882029934,
                    -1790752049,
                    529330364,
                    1945601856,
                    -605400611,
                    1315334421
            }
    );

    private static NibbleMatrix tableD = new NibbleMatrix(
            new int[] {
                    92438024,
                    1110924308,
                    -1171521493,
                    -344991071,
                    -1991657149,
                    836068053,
                    2095717712,
                    331033545,
                    -1480509550,
                    605332862,
                    -1653553094,
                    1627258876,
                    -156875843,
                    -553064826,
                    1486786919,
                    -833387281
            }
    );

    private static NibbleMatrix tableE = new NibbleMatrix(
            new int[] {
                    2059941889,
                    1235051035,
                    112919932,
                    1477447890,
                    -1383836487,
                    786815309,
                    -232673456,
                    -532510161,
                    -814107772,
                    1664296933,
                    359439608,
                    -1151435314,
                    -727259494,
                    -1861222745,
                    1023066470,
                    -2015933645
            }
    );

    /**
     * Built the same way as tableA: sixteen ints become columns 0 to 15 in array order.
     */
    private static NibbleMatrix tableF = new NibbleMatrix(
            new int[] {
                    327160255,
                    -1609802644,
                    1727589170,
                    -1892040630,
                    -248664122,
                    -1101889804,
                    166332133,
                    1119606048,
                    -854103433,
                    950218201,
                    1548137614,
                    -1804253171,
                    2076481873,
                    -627166293,
                    635434904,
                    -413040109
            }
    );

    private static NibbleMatrix tableG = new NibbleMatrix(
            new int[] {
                    494356314,
                    1046917108,
                    -1541112763,
                    -1857303034,
                    1473841448,
                    -1331890991,
                    1173496243,
                    -99975017,
                    -2086542563,
                    1813519228,
                    2018534766,
                    -272739792,
                    -695216439,
                    49134306,
                    700684459,
                    -885703281
            }
    );

    private static NibbleMatrix tableH = new NibbleMatrix(
            new int[] {
                    321863562,
                    680035849,
                    1000265165,
                    -445015994,
                    1717005982,
                    -722289813,
                    -1107232140,
                    -1967323979,
                    -221500369,
                    -1407823823,
                    -1043217645,
                    1474668540,
                    2041266775,
                    -1623922208,
                    224596392,
                    1078623698
            }
    );

    private static NibbleMatrix tableI = new NibbleMatrix(
            new int[] {
                    1334592686,
                    813390809,
                    -298643005,
                    -693514377,
                    1486846319,
                    224453348,
                    635739788,
                    -1185600485,
                    450340598,
                    -1560085958,
                    1900984509,
                    1825429313,
                    -1810824448,
                    -81099371,
                    -2013765544,
                    -1028244190
            }
    );

    private static NibbleMatrix tableJ = new NibbleMatrix(
            new int[] {
                    1665514109,
                    -683956855,
                    -927743135,
                    -1412424514,
                    -1323345657,
                    2130274354,
                    -1785815732,
                    807724757,
                    -42916716,
                    -454238373,
                    482934518,
                    714502383,
                    44171939,
                    -1995813944,
                    1332162858,
                    1448970000
            }
    );

    private static NibbleMatrix tableK = new NibbleMatrix(
            new int[] {
                    518141097,
                    -1772512164,
                    -975420493,
                    -1161867027,
                    2032004471,
                    1838903910,
                    -2075881970,
                    941714369,
                    737662762,
                    -58388606,
                    -529324560,
                    51312964,
                    1463202264,
                    -1580677057,
                    1336584853,
                    -765454821
            }
    );

    /**
     * Its construction runs during class initialization, in textual order after the tables above
     * it.
     */
    private static NibbleMatrix tableL = new NibbleMatrix(
            new int[] {
                    -384483645,
                    -1685285772,
                    448424045,
                    -1914185832,
                    1433570108,
                    -29232249,
                    -1297110342,
                    51194962,
                    1624142320,
                    640934574,
                    -1000618487,
                    2094270943,
                    -1349468853,
                    1106792225,
                    -680980459,
                    942036454
            }
    );

    private static NibbleMatrix tableM = new NibbleMatrix(
            new int[] {
                    398398959,
                    1577711308,
                    -270631591,
                    -1200207610,
                    768420734,
                    -1058935230,
                    991283873,
                    -2092420293,
                    -1440452832,
                    20099693,
                    -1805412332,
                    1921810906,
                    -106298217,
                    1817923768,
                    1190176755,
                    -711467899
            }
    );

    private static NibbleMatrix tableN = new NibbleMatrix(
            new int[] {
                    500122415,
                    1387703901,
                    83211434,
                    -129459451,
                    1801057644,
                    -1407768176,
                    837607697,
                    -476359946,
                    2046877657,
                    629806658,
                    -908904322,
                    -568234521,
                    -1214117965,
                    -1888194501,
                    -1874998652,
                    1181650120
            }
    );

    private static NibbleMatrix tableO = new NibbleMatrix(
            new int[] {
                    845595966,
                    265528036,
                    1560246475,
                    -988293214,
                    -1957633688,
                    -247906521,
                    -745926955,
                    -301455844,
                    -1329884007,
                    1722572173,
                    769923952,
                    -1706991549,
                    2006301185,
                    432161791,
                    1143864406,
                    -1468102214
            }
    );

    private static NibbleMatrix tableP = new NibbleMatrix(
            new int[] {
                    -411609031,
                    776750160,
                    -1993083637,
                    -5240068,
                    828821122,
                    78166900,
                    2022616547,
                    -1021602097,
                    -1148117795,
                    -573575258,
                    284002078,
                    1390045537,
                    1711879098,
                    1257578791,
                    -1792880059,
                    -1403752296
                     }
    );

    /**
     * The last table. It must stay above the static block that fills interned, so that it is set
     * before being put there.
     */
    private static NibbleMatrix tableQ = new NibbleMatrix(
            new int[] {
                    -1521996680,
                    952350932,
                    1587363094,
                    -1749401207,
                    65981099,
                    -793808148,
                    1903532353,
                    -1922967822,
                    -902499437,
                    1180140551,
                    420175470,
                    1660684080,
                    -1089333971,
                    -81727542,
                    747020479,
                    -455513259
                     }
    );

    /**
     * Row j, column i holds bits 4j to 4j+3 of input int i, so every entry lies between 0 and 15.
     */
    private final byte[][] nibbles = new byte[8][16];

    /**
     * Reads the first 16 ints of nibbleMap. A shorter array throws ArrayIndexOutOfBoundsException,
     * and any extra ints are ignored.
     */
    private NibbleMatrix(final int[] nibbleMap)
    {
        for (int i = 0; i < 16; i++) {
            int nm = nibbleMap[i];

            // Peels nibbles from the low end of each int. For example, 0x12345678 puts 8 in row 0,
            // 7 in row 1 and 1 in row 7 of that column.
            for (int j = 0; j < 8; j++) {
                nibbles[j][i] = (byte) (nm & 0x0F);

                nm >>>= 4;
            }
        }
    }

    /**
     * Returns a new 8-by-16 array on each call, so callers may change it without altering the
     * shared table.
     */
    public final byte[][] copyNibbles() {
        byte[][] nibCopy = new byte[8][16];

        for (int i = 0; i < 8; i++) {
            System.arraycopy(nibbles[i], 0, nibCopy[i], 0, 16);
        }

        return nibCopy;
    }

    @Override
    public final int hashCode() {
        // Folds all 128 nibbles row by row with multiplier 31. It reads the same entries that
        // equals compares, so equal tables hash alike.
        int hash = 0;

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                hash *= 31;
                hash += nibbles[i][j];
            }
        }

        return hash;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof NibbleMatrix))
            return false;

        final NibbleMatrix other = (NibbleMatrix) obj;

        // Stops at the first differing nibble. Two distinct instances with the same contents are
        // equal.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                if (other.nibbles[i][j] != nibbles[i][j])
                    return false;
            }
        }

        return true;
    }

    /**
     * Maps each table to itself by content, using the equals and hashCode above. It is a raw
     * Hashtable, so keys and values are typed as Object.
     */
    private static Hashtable interned;

    static {
        // Static initializers run in textual order, so every table field above is already set
        // here. Above them, this block would pass null, and Hashtable.put throws
        // NullPointerException on null.
        interned = new Hashtable();
        // If two tables had equal contents, the later put would replace the earlier entry's value.
        interned.put(tableA, tableA);
        interned.put(tableB, tableB);
        interned.put(tableC, tableC);
        interned.put(tableD, tableD);
        interned.put(tableE, tableE);
        interned.put(tableF, tableF);
        interned.put(tableG, tableG);
        interned.put(tableH, tableH);
        interned.put(tableI, tableI);
        interned.put(tableJ, tableJ);
        interned.put(tableK, tableK);
        interned.put(tableL, tableL);
        interned.put(tableM, tableM);
        interned.put(tableN, tableN);
        interned.put(tableO, tableO);
        interned.put(tableP, tableP);
        interned.put(tableQ, tableQ);
    }
}
