/*
 * Holds discrete-logarithm domain parameters p, q and a as arrays of 32-bit words, with the least
 * significant word last. Every instance is interned in a shared Hashtable keyed by value, so equal
 * parameters resolve to one object. create turns byte arrays into words, runs range, primality,
 * divisibility and order checks only for values not yet cached, and otherwise returns the cached
 * instance. generate derives new p, q and a from a seeded linear congruential sequence through
 * expandScalar and interns the result the same way. Because instances are shared, the
 * precomputation table set by precompute or loadPrecomputations is shared too, and every access to
 * it is synchronized on the instance.
 */
package com.melrinia.security.core;

import java.util.Hashtable;

/**
 * Параметры домена p, q, a над полем GF(p)
 */
public final class Gost3410DomainParams {
    /**
     * Predefined set with a 32-word p whose first 16 words are zero, an 8-word q that the
     * constructor pads to 32 words, and a 32-word a; the static block caches it, so a cache hit in
     * create returns it without the primality and divisibility checks.
     */
    public static final Gost3410DomainParams PARAM_SET_1 = new Gost3410DomainParams(
            new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    -293506386, -1986633585, -1231857224, -1632097687, -2059071262, -1753592477, -1130941908, -438553722,
                    -368438605, 1139349775, 588739897, -2074592904, 1806746437, -781871250, -233218359, -1312589341},
            new int[]{-1735303554, -937009441, -844947832, -230159907, -1335575097, 677238029, 1921642668, 1867111725},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1634335979, 13137738, -2037021996, -1344397017,
                    -1347607240, -1263130870, 1870432311, -1257418510, 108353924, -1533128557, 81152190, 716548785, -1900139308,
                    1791219785, 1528048294, -836509156}
    );

    /**
     * Predefined set in the same layout, here with p's top word nonzero; because lookup is by
     * value, create or generate producing exactly these words return this very instance.
     */
    public final static Gost3410DomainParams PARAM_SET_2 = new Gost3410DomainParams(
            new int[]{-1416677485, -2091494754, -2028661567, -192127812,
                    -411357361, -912103622, -1027513027, -1466417008, -1062440073, 1364828779, -279342947, 1285047907,
                    309387622, 1403396934, 1760732458, 27499410, 345040532, -1057946443, -1926359913, 265073784, -108199447,
                    1973486219, -1791567598, -565037358, -584072298, -1217309863, 1296136312, 241112823, 407313953, 298372708,
                    -1479024234, -94956499},
            new int[]{-1128256352, -833681581, -334098338, -439013206, 13868849, 1904487090, -1019960725, 1599565327},
            new int[]{947109860, -1577120699, -1173174920, 1549975411, -673486122, 522970976, -1140137466, 2107904712,
                    -567360074, 728787770, -875268293, -557393445, 445701427, -1960394912, -1295726093, -424254164, 1836170796,
                    -527454909, 1705048122, 672052610, -1465946651, -887672049, -905256497, -1326494692, 1003821641, 1502653041,
                    970458257, 438500321, 1934833718, -870992660, 1169822171, 54134788}
    );

    /**
     * Predefined set; like the others it enters the cache without passing through the validation
     * in create.
     */
    public static final Gost3410DomainParams PARAM_SET_3 = new Gost3410DomainParams(
            new int[]{-1260232965, 26098827, -2024776150, 1733639262,
                    -598293871, 1266569097, -767622160, 863495946, 688081053, -703694783, -1925348066, -615311420, -2028060496,
                    1109967799, -1876335676, -1210557102, -1180006158, -1344541912, -628594218, -544970211, -1735242094,
                    1432468841, 806067677, 97666997, -1842506116, -1157470440, -2117763824, -437292333, -421866462, 1036528289,
                    -137352890, 1369735391},
            new int[]{-1759235420, 924289840, -1114236581, 2000128427, 805246297, 1259826641, 1974874710, -296029489},
            new int[]{-1881970895, 594957499, -467706081, -2074876132, -1542127678, 740677909, 815684910, 1654825580,
                    1897001980, 2035715503, -1607990225, -509269500, -1988076531, -375282583, -935016502, -1142005156,
                    813205644, 495316648, -2081313445, -991529106, -1910896816, -1859258801, 2039833753, -236879289, 1527472354,
                    1663753432, -812324411, 1339159473, 165158656, -1087719221, -2044010627, 1085879962}
    );

    public static final Gost3410DomainParams PARAM_SET_4 = new Gost3410DomainParams(
            new int[]{-963174459, 1965339404, -1877424666, 568202569,
                    -1758034609, 1453783214, -430278080, 1177727420, -264986628, -1345648112, 829921055, -1050596644,
                    -611545911, 952566309, -922938705, -266658554, 1309333245, -424963751, 376224242, -65593966, -255034518,
                    1798100986, 875219938, -919512510, -713641492, -831018653, 360660235, -647328080, -1326231510, -768077797,
                    85025588, -236603477},
            new int[]{-1331862708, 277454039, -725375131, 1946411096, 280001633, -1500988750, -1015068834, 814417415},
            new int[]{1025946727, -649445380, -1653489779, -1198309244, 326264051, -1024857322, -593357640, -1132689628,
                    -2060228796, -1823485201, 1497627117, 192174992, -1438725929, 215781736, 611890788, -1562248965, 1456403095,
                    804159195, 139130694, 1100711247, -1392325570, 910622510, 437837131, -348371721, -227256952, 43403623,
                    1162267793, -2017327109, -1892881176, -500613272, 962348804, -1358644555}
    );

    public static final Gost3410DomainParams PARAM_SET_5 = new Gost3410DomainParams(
            new int[]{-1651972393, -30207043, 779377788, -584402450,
                    1257490569, -1635484185, 1244887102, -1500790011, -2001068173, -1939165302, -1286581473, 408208259,
                    2093205600, -2628895, 113505851, 1032473603, 1290221890, -1497115259, -1248211095, 1591190468, -1455740012,
                    2071025595, 438043706, -1273051050, 1818314217, 950407568, 1843450670, 1445237846, -1652647526, 232414343,
                    -1679977986, 307098089},
            new int[]{-86173318, -1122393676, 1698622711, -324741470, 723484553, 996417424, 373423029, 1429557167},
            new int[]{1950870897, 1446053273, 118166112, -1723357752, -928488868, -238082773, 1081815839, -1814677027,
                    -776324826, 1457441433, 768619829, 1126801897, 1517171414, -193428775, 1622733066, -889226899, 332240401,
                    -128722250, -765315965, -462976912, -2070703238, 438912037, -1733377312, 1948262998, 876674716, 410259150,
                    1734716421, -84925274, 1258450558, 1082671233, -1634324866, 1598036707}
    );

    public static final Gost3410DomainParams PARAM_SET_6 = new Gost3410DomainParams(
            new int[]{-2131688749, 722456935, -798375302, 813357778,
                    -999945959, 81504853, -709309328, 653457313, -1852077812, -1236089842, 89005715, 108223299, -676169235,
                    -544144896, 484041128, 838765078, 1055754667, 131017406, -2109559651, -304234600, -701702703, -363897067,
                    -744215962, 2008928915, -1304272704, -226750691, 362055188, -714623377, -1459438943, 443133499, -827475069,
                    -476460619},
            new int[]{-252361532, 413844020, -159125453, 1360750018, 374449671, -1948635799, -1147178200, 1733304649},
            new int[]{1808534351, -1380743012, 503754194, 1019255690, -1225990433, 1945126450, 1499391013, 382639,
                    1599790660, -887216410, 641492771, 1204789871, -1634495640, 510358935, 863522014, 1572706836, -1550620193,
                    -643848100, -1060044223, -1006566589, -213216967, 980446449, 645385210, 525831531, 1828448417, 606928073,
                    1262183738, 1198396510, 945996172, -1006708699, 2097084236, -618636303}
    );

    public static final Gost3410DomainParams PARAM_SET_7 = new Gost3410DomainParams(
            new int[]{-902086866, -291515293, 399807893, -1444458098,
                    1818482932, -347266351, 220770059, -2009468807, -131555744, 990073607, -2068202662, 511083934, 1213253232,
                    -944301043, -129195040, -691963906, -1619482152, 1127362728, -2083683678, -1296709725, 812220455,
                    -2056204873, -1678765964, -1499687389, 881337520, -986213931, 1013610698, -1231151877, 674661905,
                    -1550322417, 1411258075, 881704543},
            new int[]{-890972065, -2134816912, 1259119758, -2047147863, 91923628, -1002018591, 2132383447, 354848985},
            new int[]{-1104685486, -219028679, -629980655, -1201994066, 1306670762, -1883313345, 450676012, -734506121,
                    2122533482, 1367423079, -1970611245, -1520668505, -357451142, 119100550, 2007692518, 167752831, 1805483589,
                    -1328517757, -676477645, 279697495, -2082000513, 2126983784, -1230389107, 638289368, 1213634250, 968981271,
                    -263925280, 1346932790, -1412202043, -423656774, 891951871, 325452207}
    );

    public static final Gost3410DomainParams PARAM_SET_8 = new Gost3410DomainParams(
            new int[]{-1836655654, -1846751293, 101360985, -2095521114,
                    972405392, -1530239647, 1471309631, -1315844859, -1980889612, -823018221, 1350830119, 341361416, 1372486222,
                    -181111765, -82709388, 1016035451, 286866339, 79750844, -1571356225, -2001789767, -1191360751, -660633373,
                    725080403, 374610929, -438586216, -1690439370, 1505266703, -1750875896, 2074029395, 399857628, -726677808,
                    -1487609223},
            new int[]{-916002381, -1195913768, 804321338, -126863677, -1891490930, -989165716, -745479107, 1739981119},
            new int[]{2124165270, 1735348707, -1292269492, -257154730, 2006226676, 283134414, -672842357, 2069575275,
                    442501349, 426116517, 1586086681, 229373963, -1626250295, 2046611843, 685434345, 76026291, 1880128439,
                    1902084617, 465165838, 871247853, 1649755983, -2023097115, -352653583, -883281184, -708394256, -66374585,
                    120145909, -1262254234, 1771283251, -66693490, 1397413229, 590927657}
    );

    public static final Gost3410DomainParams PARAM_SET_9 = new Gost3410DomainParams(
            new int[]{-1315699862, -837545059, 920011413, -1368633092,
                    1266509272, -1287622381, 1724552179, -2090518264, -295470108, 671423878, 1629909165, 2067803145,
                    -1205798281, -640013880, 286950550, -630446566, 1408050478, 1300916642, 58123949, -616833837, 829725257,
                    437799823, -630356797, 485515153, 431353141, 611230806, 763728523, -1592563059, 240811612, 1984669840,
                    539599155, 1818434077},
            new int[]{-1777204105, -552650602, 1653501770, -1999094637, 541860111, -228410165, 2108572931, 1427264089},
            new int[]{1058543365, 732591512, -29470897, -976882154, -517812231, -338125064, 499633803, -177420725,
                    1129868416, -238750355, -713977891, 1982860259, 913850969, -903501090, 1514684260, -1070980913, 1242626497,
                    -1983630370, -30289309, -423004602, 1621570028, -890456244, -2105987017, 837341033, 542885694, 1517338105,
                    1046197889, -625676615, -952907093, 795294791, 1578027666, 489257006}
    );

    /**
     * p - модуль
     */
    private final int[] modulus;

    /**
     * q - порядок подгруппы
     */
    private final int[] order;

    /**
     * a - элемент порядка q по модулю p
     */
    private final int[] generator;

    /**
     * Window table for powers of a in the form MontgomeryField produces; null until precompute or
     * loadPrecomputations sets it, and each reader and writer is synchronized on this instance.
     */
    private int[][] precomputations = null;

    /**
     * Raw Hashtable mapping each parameter set to itself, so a lookup with an equal but distinct
     * object yields the first interned instance; it depends on equals and hashCode below. It is
     * declared after the PARAM_SET constants, so static initialization has built all nine before
     * the static block adds them.
     */
    private static Hashtable paramCache = new Hashtable();

    static {
        // Registering the nine predefined sets here means create hands them back without running
        // its primality and divisibility checks.
        paramCache.put(PARAM_SET_1, PARAM_SET_1);
        paramCache.put(PARAM_SET_2, PARAM_SET_2);
        paramCache.put(PARAM_SET_3, PARAM_SET_3);
        paramCache.put(PARAM_SET_4, PARAM_SET_4);
        paramCache.put(PARAM_SET_5, PARAM_SET_5);
        paramCache.put(PARAM_SET_6, PARAM_SET_6);
        paramCache.put(PARAM_SET_7, PARAM_SET_7);
        paramCache.put(PARAM_SET_8, PARAM_SET_8);
        paramCache.put(PARAM_SET_9, PARAM_SET_9);
    }

    /**
     * Builds from word arrays: p and a go through Utils.copy, while q is right-aligned into a
     * fresh 32-word array.
     */
    private Gost3410DomainParams(int[] modulus, int[] order, int[] generator) {
        this.modulus = Utils.copy(modulus);
        this.generator = Utils.copy(generator);

        // дополним порядок ведущими нулями
        this.order = new int[32];
        // An 8-word q lands in words 24 to 31, with words 0 to 23 left zero; a q longer than 32
        // words makes arraycopy throw.
        System.arraycopy(order, 0, this.order, 32 - order.length, order.length);
    }

    /**
     * Coarse size checks on the raw bytes before conversion; create repeats exact bit-length
     * checks on the words afterwards.
     */
    private Gost3410DomainParams(byte[] modulus, byte[] order, byte[] generator) {
        int len;
        // Utils.byteLength of p must be exactly 64 or 128, matching the 512- and 1024-bit cases
        // named in the message.
        if ((len = Utils.byteLength(modulus)) != 32 * 2 && len != 32 * 4)
            throw new IllegalArgumentException("condition 2^509 < p < 2^512 || 2^1020 < p < 2^1024 is not met");
        // Only requires a to be no longer in bytes than p; the exact bounds 1 < a < p - 1 are
        // checked in create.
        if (Utils.byteLength(generator) > len) // 1 < a < p - 1
            throw new IllegalArgumentException("condition 1 < \u0430 < \u0440-1 is not met");
        // q must measure exactly 32 bytes.
        if (Utils.byteLength(order) != 32)  // 2^254 < q < 2^256
            throw new IllegalArgumentException("condition 2^254 < q < 2^256 is not met");

        this.modulus = Utils.fromByteArray(modulus, 32);
        this.generator = Utils.fromByteArray(generator, 32);
        this.order = Utils.fromByteArray(order, 32);
    }

    /**
     * Строит параметры домена p, q, a и проверяет их корректность
     */
    public static Gost3410DomainParams create(byte[] modulus, byte[] order, byte[] generator) {
        // The byte constructor throws on its coarse size checks even when the values are already
        // cached.
        Gost3410DomainParams dp = new Gost3410DomainParams(modulus, order, generator);

        Object key;
        // A cache hit returns the interned instance, together with any precomputations already
        // attached to it, and skips all checks below.
        if ((key = paramCache.get(dp)) == null) {
            // The field over p supplies the word arithmetic and the modular power used by the
            // checks below.
            MontgomeryField field = new MontgomeryField(dp.modulus);
            MultiPrecisionMath nat = field.getNatOps();

            int modLen;
            // Accepts bit lengths 510 to 512 and 1021 to 1024: for example 1023 passes, while 513
            // fails because it is neither at most 512 nor above 1020.
            if (!((modLen = MultiPrecisionMath.bitLength(dp.modulus)) > 509 && modLen <= 1024
                    && (modLen <= 512 || modLen > 1020)))
                throw new IllegalArgumentException("condition 2^509 < p < 2^512 || 2^1020 < p < 2^1024 is not met");

            if (!MultiPrecisionMath.isProbablePrime(dp.modulus))
                throw new IllegalArgumentException("parameter p is not prime");

            // pm1 = p - 1 serves both as the upper bound for a and as the dividend of the
            // divisibility test.
            int[] pm1 = new int[32];
            nat.subtractInto(dp.modulus, nat.getOneVec(), pm1);
            // A bit length of at most 1 means a is 0 or 1, so together with the comparison a must
            // lie strictly between 1 and p - 1.
            if (MultiPrecisionMath.bitLength(dp.generator) <= 1 ||
                    MultiPrecisionMath.compareMagnitude(dp.generator, pm1) >= 0)
                throw new IllegalArgumentException("condition 1 < a < p - 1 is not met");

            int qLen;
            // q must have exactly 255 or 256 significant bits.
            if ((qLen = MultiPrecisionMath.bitLength(dp.order)) != 32 * 8 - 1 &&
                    qLen != 32 * 8)
                throw new IllegalArgumentException("condition 2^254 < q < 2^256 is not met");
            if (!MultiPrecisionMath.isProbablePrime(dp.order))
                throw new IllegalArgumentException("parameter q is not prime");

            // p - 1 is copied into a 64-word buffer because divideWords takes a double-width
            // dividend; only the remainder r is kept, and it must be zero.
            int[] r = new int[32];
            int[] p1 = new int[64];
            Utils.copy(pm1, p1);
            nat.divideWords(p1, dp.order, null, r);
            if (!MultiPrecisionMath.equals(r, nat.getZeroVec()))
                throw new IllegalArgumentException("parameter q doesn't divide p - 1");

            int[] aq = new int[32];
            // a^q mod p equal to one with q prime means a has order q or 1, and the earlier bound
            // a > 1 excludes order 1.
            field.modPow(dp.generator, dp.order, aq);
            if (!MultiPrecisionMath.equals(aq, nat.getOneVec()))
                throw new IllegalArgumentException("condition a^q (mod p) = 1 is not met");

            // Only parameters that pass every check enter the cache, so later equal requests skip
            // validation.
            paramCache.put(dp, dp);
            return dp;
        }

        return (Gost3410DomainParams) key;
    }

    /**
     * Генерация параметров домена p, q, a
     * @param rndGen    случайный генератор
     * @param cardType  0 - начальные значения генератора 16-битные, иначе 32-битные
     */
    public static Gost3410DomainParams generate(SeededRandomGenerator rndGen, int cardType) {
        // Single-word arrays let rndGen fill the seeds and the one random byte in place.
        int[] seed = {0};
        int[] cSeed = {0};
        byte[] buf = {0};
        int[] p = new int[32];
        int[] pMinus2 = new int[32];
        int[] q = new int[8];
        int[] d = new int[32];
        int[] a = new int[32];
        // cardType selects 16- or 32-bit LCG words; that choice also picks the multiplier and how
        // many outputs make up the random value y.
        int bits = cardType == 0 ? 16 : 32;

        rndGen.nextBytes(buf);
        // One random byte picks the sizes: its low two bits add 0 to 3 to 1021, and bit 2 adds 0
        // or 1 to 255; for the byte 0x06, pBits = 1023 and qBits = 256.
        int pBits = 1021 + (buf[0] & 3);
        int qBits = 255 + (buf[0] >> 2 & 1);

        // Seeds are redrawn until nonzero, and in 16-bit mode they are masked to their low 16 bits
        // first, so the zero test sees the masked value.
        do {
            rndGen.fillInts(seed);
            if (16 == bits) {
                seed[0] &= 0xffff;
            }
        } while (seed[0] == 0);
        do {
            rndGen.fillInts(cSeed);
            if (16 == bits) {
                cSeed[0] &= 0xffff;
            }
        } while (cSeed[0] == 0);

        // x is the running LCG state shared by every later step, including both expandScalar
        // calls; c stays fixed as the increment.
        int x = seed[0];
        int c = cSeed[0];
        int multiplier = bits == 16 ? 19381 : 97781173;
        // число порций по bits бит в 1024-битном случайном значении
        int yChunks = bits == 16 ? 64 : 32;
        int[] n = new int[32];
        int[] y = new int[64];
        int[] q1 = new int[32];
        int[] qq = new int[32];
        int[] q2 = new int[32];
        int[] one = new int[32];
        int[] two = new int[32];
        one[31] = 1;
        two[31] = 2;
        int[] wide = new int[64];
        int[] p64 = new int[64];
        int[] pMinus1 = new int[32];
        int[] powPm1 = new int[32];
        int[] powN = new int[32];
        // nat16 multiplies 16-word halves into a 32-word product, while nat32 handles the 32-word
        // arithmetic of the search for p.
        MultiPrecisionMath nat16 = new MultiPrecisionMath(16);
        MultiPrecisionMath nat32 = new MultiPrecisionMath(32);
        int[] low = new int[32];
        int[] candidate = new int[32];

        // Numbered-step loop: the first pass falls through cases 1 to 8 in order. Later passes
        // re-enter at step 3 (fresh y and n when p grew too long), step 8 (next even n) or step 10
        // (the prime test), until step 10 sets line to 11.
        int line = 1;
        while (line != 11) {
            switch (line) {
                case 1:
                    {
                        // q1 - простое число длины qBits
                        int[] seedHolder = new int[]{x};
                        // expandScalar consumes LCG outputs, so the state is passed in a holder
                        // and read back to keep the sequence continuous.
                        expandScalar(seedHolder, c, qBits, bits, q1, null);
                        x = seedHolder[0];
                    }
                case 2:
                    {
                        // q2 - вспомогательное 512-битное простое, qq = q1 * q2
                        int[] seedHolder = new int[]{x};
                        expandScalar(seedHolder, c, 512, bits, q2, null);
                        x = seedHolder[0];
                        // q1 has at most 256 bits and q2 at most 512 bits, so each fits in its low
                        // 16 words, and multiplying the low halves gives the full product qq, up
                        // to 768 bits, in 32 words.
                        int[] q1Low = new int[16];
                        int[] q2Low = new int[16];
                        System.arraycopy(q1, 16, q1Low, 0, 16);
                        System.arraycopy(q2, 16, q2Low, 0, 16);
                        nat16.multiplyWords(q1Low, q2Low, qq);
                    }
                case 3:
                case 4:
                case 5:
                    {
                        // y - 1024-битное значение линейного конгруэнтного генератора
                        int perInt = 32 / bits;
                        // y is cleared first because chunks are ORed in, and step 3 is re-entered
                        // whenever p turns out too long.
                        for (int i = 0; i < y.length; i++) {
                            y[i] = 0;
                        }
                        for (int i = 0; i < yChunks; i++) {
                            // With 16-bit words two chunks share a word: chunk 0 goes to the low
                            // half of word 63, chunk 1 to its high half, chunk 2 to word 62, and
                            // 64 chunks fill words 32 to 63; with 32-bit words each of the 32
                            // chunks fills one word.
                            y[63 - i / perInt] |= (int) ((long) x << i % perInt * bits);
                            // LCG step x = (multiplier * x + c) mod 2^bits; the product is formed
                            // in int arithmetic before widening and masking.
                            x = (int) ((multiplier * x + c) & ((1L << bits) - 1L));
                        }
                    }
                case 6:
                case 7:
                    {
                        // n = ceil(2^(pBits-1) / qq) + (y / qq >> (1024 - pBits + 1)), n чётное
                        MultiPrecisionMath.shiftRight(one, pBits - 1, n);
                        // Forms 2^(pBits-1) + qq - 1 for the ceiling division; the carries of the
                        // addition and the subtraction are combined into wide[31], just above the
                        // 32 copied words, so the division sees the whole value.
                        int carry = nat32.addInto(n, qq, n) + nat32.subtractInto(n, one, n);
                        for (int i = 0; i < wide.length; i++) {
                            wide[i] = 0;
                        }
                        wide[31] = carry;
                        System.arraycopy(n, 0, wide, 32, 32);
                        // The quotient replaces wide, and its low 32 words become n.
                        nat32.divideWords(wide, qq, wide, null);
                        System.arraycopy(wide, 32, n, 0, 32);
                        // y is divided by qq in place and then passed to shiftLeft with a shift of
                        // 1024 - pBits + 1, which is 1 to 4 for pBits 1021 to 1024; words 32 to 63
                        // of the result are added to n.
                        nat32.divideWords(y, qq, y, null);
                        MultiPrecisionMath.shiftLeft(y, 0, 1024 - pBits + 1, y);
                        int[] yHigh = new int[32];
                        System.arraycopy(y, 32, yHigh, 0, 32);
                        nat32.addInto(n, yHigh, n);
                        // Forcing n even makes qq * n + 1 odd, whatever qq is.
                        if ((n[31] & 1) == 1) {
                            nat32.addInto(n, one, n);
                        }
                    }
                case 8:
                    // p = qq * n + 1
                    nat32.multiplyWords(qq, n, p64);
                    System.arraycopy(p64, 32, low, 0, 32);
                    // Adds one to the low half; if that overflows, the addition is redone on the
                    // whole 64-word product instead of copying back the wrapped half.
                    if (nat32.addInto(low, one, low) == 0) {
                        System.arraycopy(low, 0, p64, 32, 32);
                    } else {
                        nat32.addInto(p64, one, p64);
                    }
                    // After the candidate is formed, the check below the switch sends an over-long
                    // p back to step 3 and anything else to the test at step 10.
                    break;
                case 9:
                    break;
                case 10:
                    {
                        // p принимается, если 2^(p-1) = 1 и 2^n != 1 (mod p)
                        System.arraycopy(p64, 32, candidate, 0, 32);
                        // The candidate is the low half of p64; the length check has already
                        // ensured it has at most pBits bits, so nothing significant lies in the
                        // high half.
                        MontgomeryField field = new MontgomeryField(candidate);
                        System.arraycopy(p64, 32, pMinus1, 0, 32);
                        nat32.subtractInto(pMinus1, one, pMinus1);
                        field.modPow(two, pMinus1, powPm1);
                        field.modPow(two, n, powN);
                        if (MultiPrecisionMath.equals(powPm1, one) && !MultiPrecisionMath.equals(powN, one)) {
                            System.arraycopy(p64, 32, p, 0, 32);
                            // q is taken from the last 8 words of q1, which hold all of its at
                            // most 256 bits.
                            System.arraycopy(q1, q1.length - 8, q, 0, 8);
                            line = 11;
                            continue;
                        }
                        // On failure n grows by 2 and stays even, so the next candidate built at
                        // step 8 is p + 2*qq; the continue skips the length check until step 8
                        // runs.
                        nat32.addInto(n, two, n);
                        line = 8;
                        continue;
                    }
                default:
                    throw new IllegalStateException("Incorrect 'line' variable. How did this happened?");
            }
            // A candidate longer than pBits bits restarts at step 3 with new LCG output, which
            // also recomputes n from scratch.
            if (MultiPrecisionMath.bitLength(p64) > pBits) {
                line = 3;
                continue;
            }
            line = 10;
        }

        // a = d^((p-1)/q) mod p, где 1 <= d < p - 1 и a != 1
        System.arraycopy(p, 0, pMinus2, 0, 32);
        // pMinus2 = p - 2 is the bound for the random draw of d.
        MultiPrecisionMath.addWordInPlace(pMinus2, -2);
        MultiPrecisionMath randomNat = new MultiPrecisionMath(32);
        int[] unit;
        do {
            // d is drawn with pMinus2 as the bound and then incremented by one, which shifts the
            // drawn range up by one.
            randomNat.randomBelowFrom(rndGen, pMinus2, d);
            MultiPrecisionMath.addWordInPlace(d, 1);
            MontgomeryField field = new MontgomeryField(p, 0);
            MultiPrecisionMath wideNat = new MultiPrecisionMath(32);
            MultiPrecisionMath narrowNat = new MultiPrecisionMath(16);
            int[] exponent = new int[32];
            int[] qWide = new int[16];
            (unit = new int[32])[31] = 1;
            // q's 8 words are right-aligned into 16 words so that the 16-word narrowNat can
            // compute exponent = (p - 1) / q.
            System.arraycopy(q, 0, qWide, qWide.length - q.length, q.length);
            wideNat.subtractInto(p, unit, exponent);
            narrowNat.divideWords(exponent, qWide, exponent, null);
            // a = d^((p-1)/q) mod p; since p - 1 = q1 * q2 * n and q is q1, a^q = 1, and the loop
            // retries with a new d whenever a is 1.
            field.modPow(d, exponent, a);
        } while (MultiPrecisionMath.equals(a, unit));

        // The int-array constructor copies p and a and pads q to 32 words, giving the same layout
        // as the predefined sets.
        Gost3410DomainParams dp = new Gost3410DomainParams(p, q, a);
        Object key;
        // If an equal set is already interned, that instance is returned and the new one is
        // dropped, just as in create.
        if ((key = paramCache.get(dp)) == null) {
            paramCache.put(dp, dp);
        } else {
            dp = (Gost3410DomainParams) key;
        }

        return dp;
    }

    /**
     * Возвращает <tt>p</tt> - модуль
     */
    public final byte[] getModulus() {
        // The byte length is four bytes per word, as counted by Utils.wordLength for p, rather
        // than a fixed size.
        return Utils.toByteArray(this.modulus, 4 * Utils.wordLength(this.modulus));
    }

    /**
     * Возвращает <tt>q</tt> - порядок подгруппы
     */
    public final byte[] getOrder() {
        // q always comes back as 32 bytes, matching the 256-bit bound even when q has only 255
        // significant bits.
        return Utils.toByteArray(this.order, 32);
    }

    /**
     * Возвращает <tt>a</tt> - элемент порядка q по модулю p
     */
    public final byte[] getGenerator() {
        // a is sized by p's word length, not its own, so a and p come back with equal byte
        // lengths.
        return Utils.toByteArray(this.generator, 4 * Utils.wordLength(this.modulus));
    }

    /**
     * Returns the internal array itself; changing it would alter this shared instance, and its
     * hash, while it sits in the cache.
     */
    final int[] getModulusWords() {
        return this.modulus;
    }

    final int[] getOrderWords() {
        return this.order;
    }

    final int[] getGeneratorWords() {
        return this.generator;
    }

    /**
     * Returns the table itself, or null when none was built or loaded; being synchronized, it sees
     * the latest precompute or load.
     */
    final synchronized int[][] getPrecomputations() {
        return precomputations;
    }

    /**
     * Вычисляет предвычисления
     *
     * @param exponentBits максимальное количество значимых бит в степени
     */
    public final synchronized void precompute(int exponentBits) {
        int k;
        // A zero width from Utils.getWidthByOptLevel means no table, and that also clears any
        // earlier one.
        if ((k = Utils.getWidthByOptLevel(exponentBits)) != 0) {
            MontgomeryField field = new MontgomeryField(this.modulus, 2);
            int[] gsq = new int[32];
            // a is converted with toMontgomery on a field set up with argument 2, the same setup
            // loadPrecomputations uses for its check, and the window table is built from that
            // value.
            field.toMontgomery(this.generator, gsq);

            this.precomputations = field.precomputeWindows(gsq, k);
        } else {
            this.precomputations = null;
        }
    }

    /**
     * Загружает ранее построенный набор предвычислений
     *
     * @param precomputed массив предвычислений
     */
    public final synchronized void loadPrecomputations(byte[] precomputed) {
        if (precomputed != null) {
            MontgomeryField field = new MontgomeryField(this.modulus, 2);

            int[] gsq = new int[32];
            // The table is unpacked, and its entry 1 must equal a in the same Montgomery form; a
            // table made for another a is rejected before it can replace the current one.
            int[][] table = field.unpackTable(precomputed);
            field.toMontgomery(this.generator, gsq);
            if (!MultiPrecisionMath.equals(gsq, table[1]))
                throw new IllegalArgumentException("precomputations are not for current GF(p) element a");

            this.precomputations = table;
        } else {
            // Passing null clears the table, so later getPrecomputations calls return null.
            this.precomputations = null;
        }
    }

    /**
     * Возвращает построенный набор предвычислений
     */
    public final synchronized byte[] exportPrecomputations() {
        if (this.precomputations != null) {
            // Packs the current table together with p; when no table is set the result is null,
            // which loadPrecomputations accepts as "no table".
            return MontgomeryField.packTable(this.modulus, this.precomputations);
        }

        return null;
    }

    /**
     * Возвращает успешность сравнения с указанным параметрами
     *
     * @param cmp параметры для сравнения
     * @return true при равенстве двух объектов
     */
    @Override
    public final boolean equals(Object cmp) {
        // Equality is by the three word arrays, the same values that the cache and hashCode rely
        // on.
        if (this == cmp) {
            return true;
        } else if (!(cmp instanceof Gost3410DomainParams)) {
            return false;
        }

        Gost3410DomainParams other = (Gost3410DomainParams) cmp;
        if (!MultiPrecisionMath.equals(this.modulus, other.modulus)) {
            return false;
        } else if (!MultiPrecisionMath.equals(this.order, other.order)) {
            return false;
        } else if (!MultiPrecisionMath.equals(this.generator, other.generator)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the hashes of p, q and a with multiplier 31, consistent with equals, so equal
        // sets land in the same cache bucket.
        int hash = MultiPrecisionMath.hashCode(this.modulus);

        hash = 31 * hash + MultiPrecisionMath.hashCode(this.order);
        hash = 31 * hash + MultiPrecisionMath.hashCode(this.generator);

        return hash;
    }

    /**
     * Строит простое число длины wordLength бит по значениям линейного конгруэнтного генератора
     * с начальным состоянием seedWord[0] и приращением seedInt. Новое состояние генератора
     * возвращается в seedWord[0], найденное простое число - в qint.
     */
    private static void expandScalar(int[] seedWord, int seedInt, int wordLength, int bits, int[] qint, int[] pint) {
        final int defaultLength = 32;        // Длина по умолчанию
        // Часто используемые последовательности слов
        int[] OneSequence = new int[defaultLength];
        // OneSequence holds 1 and TwoSequence holds 2 in 32-word form, least significant word
        // last.
        OneSequence[OneSequence.length - 1] = 0x00000001;
        int[] TwoSequence = new int[defaultLength];
        TwoSequence[TwoSequence.length - 1] = 0x00000002;
        // Контейнер для больших чисел
        MultiPrecisionMath nat = new MultiPrecisionMath(defaultLength);

        int x = 0;
        // Holds the halving chain of bit lengths; seven entries cover 512 halved down to 16.
        int[] capacities = new int[7];
        int[] ni_64 = new int[defaultLength * 2];
        int[] d = new int[defaultLength];
        int[] ni2m1 = new int[defaultLength];
        int[] pp64 = new int[defaultLength * 2];
        int[] pi = new int[defaultLength];
        int[] p64 = new int[defaultLength * 2];
        int k = 0;
        int[] z = new int[defaultLength];
        int[] twoPowPm1 = new int[defaultLength];
        int[] twoPowN = new int[defaultLength];
        // Same LCG multipliers as generate, so both continue a single sequence through seedWord.
        long b = bits == 16 ? 19381L : 97781173L;
        int capIndex = 0;
        int line = 1;
        int n = 0;

        // Numbered steps as in generate: the first pass falls through in order, and later passes
        // re-enter at step 5 for the next longer length, step 6 for fresh random bits, or step 11
        // to try the next even pi.
        while (line <= 14) {
            switch (line) {
                case 1:
                    x = seedWord[0];
                case 2:
                    // последовательность длин: wordLength, wordLength/2, ... пока длина больше bits
                    capacities[0] = wordLength;
                    // For wordLength 256 and 16-bit words the chain is 256, 128, 64, 32, 16, and
                    // capIndex stops at 4, the first entry not above bits.
                    for (capIndex = 0; capacities[capIndex] > bits; capIndex++) {
                        capacities[capIndex + 1] = capacities[capIndex] >> 1;
                    }
                case 3:
                    // наименьшее простое длины capacities[capIndex]
                    MultiPrecisionMath.shiftRight(OneSequence, capacities[capIndex] - 1, d);
                    // Setting the lowest word to one makes the start 2^(len-1) + 1 odd, so
                    // stepping by 2 tries only odd values; for a 16-bit base the search starts at
                    // 32769.
                    d[31]++;
                    while (!MultiPrecisionMath.isProbablePrime(d)) {
                        nat.addInto(TwoSequence, d, d);
                    }
                    // After this step, and after each accepted candidate, the low half of ni_64
                    // holds the current prime, which step 5 reads back as d.
                    System.arraycopy(d, 0, ni_64, 32, 32);
                case 4:
                    // n indexes the next, longer length to build; it counts down to 0, which is
                    // the full wordLength.
                    n = capIndex - 1;
                case 5:
                    System.arraycopy(ni_64, 32, d, 0, 32);
                    // k is the number of bits-sized LCG outputs covering capacities[n] bits,
                    // rounded up: 32 bits with 16-bit words give k = 2.
                    k = (capacities[n] + (bits - 1)) / bits;
                case 6:
                case 7:
                case 8:
                    {
                        int perInt = 32 / bits;
                        // pp64 is cleared because outputs are ORed in and step 6 is re-entered for
                        // fresh random bits.
                        for (int i = pp64.length - 1; i >= 0; i--) {
                            pp64[i] = 0;
                        }
                        for (int i = 0; i < k; i++) {
                            pp64[63 - i / perInt] |= x << i % perInt * bits;
                            x = (int) ((b * x + seedInt) & ((1L << bits) - 1L));
                        }
                    }
                case 9:
                    {
                        // Same construction as n in generate: ceil(2^(len-1) / d) plus a shifted
                        // random quotient, with the add and subtract carries kept in p64[31] so
                        // the division sees the whole sum.
                        MultiPrecisionMath.shiftRight(OneSequence, capacities[n] - 1, pi);
                        int carry = nat.addInto(pi, d, pi) + nat.subtractInto(pi, OneSequence, pi);
                        for (int i = 0; i < 31; i++) {
                            p64[i] = 0;
                        }
                        p64[31] = carry;
                        System.arraycopy(pi, 0, p64, 32, 32);
                        nat.divideWords(p64, d, p64, null);
                        System.arraycopy(p64, 32, pi, 0, 32);
                        // The random value divided by d is shifted by bits * k - (len - 1); for
                        // len 32, bits 16 and k 2 that is 1.
                        nat.divideWords(pp64, d, pp64, null);
                        MultiPrecisionMath.shiftLeft(pp64, 0, bits * k - (capacities[n] - 1), pp64);
                        System.arraycopy(pp64, 32, z, 0, 32);
                        nat.addInto(pi, z, pi);
                        // Making pi even keeps d * pi + 1 odd.
                        if ((pi[31] & 1) == 1) {
                            nat.addInto(pi, OneSequence, pi);
                        }
                    }
                case 10:
                case 11:
                    {
                        // кандидат d * pi + 1
                        nat.multiplyWords(d, pi, ni_64);
                        // Adds one to the 64-word product by propagating a carry from the least
                        // significant word upward until it stops.
                        long carry = 1L;
                        int idx = 63;
                        while (carry == 1L) {
                            long sum = carry + (ni_64[idx] & 0xffffffffL);
                            ni_64[idx] = (int) sum;
                            carry = sum >>> 32;
                            idx--;
                        }
                    }
                case 12:
                    // A candidate longer than the target length goes back to step 6 for new random
                    // bits and a new pi.
                    if (MultiPrecisionMath.bitLength(ni_64) > capacities[n]) {
                        line = 6;
                        continue;
                    }
                    // z is the candidate's low half, which holds all of it once the length check
                    // has passed.
                    System.arraycopy(ni_64, 32, z, 0, 32);
                case 13:
                    {
                        // кандидат принимается, если 2^(p-1) = 1 и 2^pi != 1 (mod p)
                        MontgomeryField field = new MontgomeryField(z, 0);
                        System.arraycopy(ni_64, 32, ni2m1, 0, 32);
                        nat.subtractInto(ni2m1, OneSequence, ni2m1);
                        field.modPow(TwoSequence, ni2m1, twoPowPm1);
                        field.modPow(TwoSequence, pi, twoPowN);
                        // If either condition fails, pi grows by 2 and the loop re-enters at step
                        // 11, so the next candidate is larger by 2d and the length check runs
                        // again.
                        if (!MultiPrecisionMath.equals(twoPowPm1, OneSequence) || MultiPrecisionMath.equals(twoPowN, OneSequence)) {
                            nat.addInto(pi, TwoSequence, pi);
                            line = 11;
                            continue;
                        }
                        // Success moves on to the next longer length, with this prime serving as
                        // d.
                        n--;
                        break;
                    }
                case 14:
                    break;
                default:
                    continue;
            }
            // While lengths remain, the loop returns to step 5; once the full wordLength prime is
            // found, setting line to 15 ends the loop.
            if (n >= 0) {
                line = 5;
                continue;
            }
            line = 15;
        }
        // The advanced LCG state goes back to the caller, so its next draw continues the same
        // sequence.
        seedWord[0] = x;
        if (qint != null) {
            // qint receives all 32 words of the low half of ni_64, so it must have room for at
            // least 32 words.
            System.arraycopy(ni_64, 32, qint, 0, 32);
        }
    }
}
