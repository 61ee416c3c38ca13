/*
 * Holds a prime modulus p, a prime q dividing p - 1 and an element a as big-endian int word
 * arrays, where index 31 is the least significant word (the one[31] = 1 constants show this), and
 * keeps one shared instance per distinct triple in a cache. Instances come from the nine built-in
 * sets, from intern, which parses bytes and runs validate on a cache miss, or from generate.
 * generate builds p and q with computeWindowStep on top of computeModularStep, both driven by a
 * linear congruential sequence, then derives a through checkOrderStep. Equality and hashing cover
 * only the three values, so the cache lookups find an existing equal instance. An optional
 * Montgomery-form table for a is built, imported or exported through synchronized methods and
 * takes no part in equality.
 */
package com.melrinia.ui;

import com.melrinia.security.core.MultiPrecisionMath;
import com.melrinia.security.core.Utils;
import com.melrinia.security.core.SeededRandomGenerator;

import java.util.Hashtable;

/**
 * Both constructors are private, so every instance comes from the static sets, intern or generate,
 * and each of those routes it through instanceCache.
 */
public final class CurveParams {

    /**
     * The built-in sets are put in the cache by the static block without passing through validate.
     * paramSet1 has the upper 16 words of its prime and generator zero, so its p fits in 512 bits.
     * Every set supplies q as 8 words, which the constructor widens.
     */
    public static final CurveParams paramSet1 = new CurveParams(
            new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    -293506386, -1986633585, -1231857224, -1632097687, -2059071262, -1753592477, -1130941908, -438553722,
                    -368438605, 1139349775, 588739897, -2074592904, 1806746437, -781871250, -233218359, -1312589341 },
            new int[] { -1735303554, -937009441, -844947832, -230159907, -1335575097, 677238029, 1921642668, 1867111725 },
            new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1634335979, 13137738, -2037021996, -1344397017,
                    -1347607240, -1263130870, 1870432311, -1257418510, 108353924, -1533128557, 81152190, 716548785, -1900139308,
                    1791219785, 1528048294, -836509156 } );

    public static final CurveParams paramSet2 =
        new CurveParams( new int[] { -1416677485, -2091494754, -2028661567, -192127812,
            -411357361, -912103622, -1027513027, -1466417008, -1062440073, 1364828779, -279342947, 1285047907,
            309387622, 1403396934, 1760732458, 27499410, 345040532, -1057946443, -1926359913, 265073784, -108199447,
            1973486219, -1791567598, -565037358, -584072298, -1217309863, 1296136312, 241112823, 407313953, 298372708,
            -1479024234, -94956499 }, new int[] {
            -1128256352, -833681581, -334098338, -439013206, 13868849, 1904487090, -1019960725, 1599565327 }, new int[] {
            947109860, -1577120699, -1173174920, 1549975411, -673486122, 522970976, -1140137466, 2107904712,
            -567360074, 728787770, -875268293, -557393445, 445701427, -1960394912, -1295726093, -424254164, 1836170796,
            -527454909, 1705048122, 672052610, -1465946651, -887672049, -905256497, -1326494692, 1003821641, 1502653041,
            970458257, 438500321, 1934833718, -870992660, 1169822171, 54134788 } );

    public static final CurveParams paramSet3 =
        new CurveParams( new int[] { -1260232965, 26098827, -2024776150, 1733639262,
            -598293871, 1266569097, -767622160, 863495946, 688081053, -703694783, -1925348066, -615311420, -2028060496,
            1109967799, -1876335676, -1210557102, -1180006158, -1344541912, -628594218, -544970211, -1735242094,
            1432468841, 806067677, 97666997, -1842506116, -1157470440, -2117763824, -437292333, -421866462, 1036528289,
            -137352890, 1369735391 }, new int[] {
            -1759235420, 924289840, -1114236581, 2000128427, 805246297, 1259826641, 1974874710, -296029489 }, new int[] {
            -1881970895, 594957499, -467706081, -2074876132, -1542127678, 740677909, 815684910, 1654825580,
            1897001980, 2035715503, -1607990225, -509269500, -1988076531, -375282583, -935016502, -1142005156,
            813205644, 495316648, -2081313445, -991529106, -1910896816, -1859258801, 2039833753, -236879289, 1527472354,
            1663753432, -812324411, 1339159473, 165158656, -1087719221, -2044010627, 1085879962 } );

    public static final CurveParams paramSet4 =
        new CurveParams( new int[] { -963174459, 1965339404, -1877424666, 568202569,
            -1758034609, 1453783214, -430278080, 1177727420, -264986628, -1345648112, 829921055, -1050596644,
            -611545911, 952566309, -922938705, -266658554, 1309333245, -424963751, 376224242, -65593966, -255034518,
            1798100986, 875219938, -919512510, -713641492, -831018653, 360660235, -647328080, -1326231510, -768077797,
            85025588, -236603477 }, new int[] {
            -1331862708, 277454039, -725375131, 1946411096, 280001633, -1500988750, -1015068834, 814417415 }, new int[] {
            1025946727, -649445380, -1653489779, -1198309244, 326264051, -1024857322, -593357640, -1132689628,
            -2060228796, -1823485201, 1497627117, 192174992, -1438725929, 215781736, 611890788, -1562248965, 1456403095,
            804159195, 139130694, 1100711247, -1392325570, 910622510, 437837131, -348371721, -227256952, 43403623,
            1162267793, -2017327109, -1892881176, -500613272, 962348804, -1358644555 } );

    public static final CurveParams paramSet5 =
        new CurveParams( new int[] { -1651972393, -30207043, 779377788, -584402450,
            1257490569, -1635484185, 1244887102, -1500790011, -2001068173, -1939165302, -1286581473, 408208259,
            2093205600, -2628895, 113505851, 1032473603, 1290221890, -1497115259, -1248211095, 1591190468, -1455740012,
            2071025595, 438043706, -1273051050, 1818314217, 950407568, 1843450670, 1445237846, -1652647526, 232414343,
            -1679977986, 307098089 }, new int[] {
            -86173318, -1122393676, 1698622711, -324741470, 723484553, 996417424, 373423029, 1429557167 }, new int[] {
            1950870897, 1446053273, 118166112, -1723357752, -928488868, -238082773, 1081815839, -1814677027,
            -776324826, 1457441433, 768619829, 1126801897, 1517171414, -193428775, 1622733066, -889226899, 332240401,
            -128722250, -765315965, -462976912, -2070703238, 438912037, -1733377312, 1948262998, 876674716, 410259150,
            1734716421, -84925274, 1258450558, 1082671233, -1634324866, 1598036707 } );

    public static final CurveParams paramSet6 =
        new CurveParams( new int[] { -2131688749, 722456935, -798375302, 813357778,
            -999945959, 81504853, -709309328, 653457313, -1852077812, -1236089842, 89005715, 108223299, -676169235,
            -544144896, 484041128, 838765078, 1055754667, 131017406, -2109559651, -304234600, -701702703, -363897067,
            -744215962, 2008928915, -1304272704, -226750691, 362055188, -714623377, -1459438943, 443133499, -827475069,
            -476460619 }, new int[] {
            -252361532, 413844020, -159125453, 1360750018, 374449671, -1948635799, -1147178200, 1733304649 }, new int[] {
            1808534351, -1380743012, 503754194, 1019255690, -1225990433, 1945126450, 1499391013, 382639,
            1599790660, -887216410, 641492771, 1204789871, -1634495640, 510358935, 863522014, 1572706836, -1550620193,
            -643848100, -1060044223, -1006566589, -213216967, 980446449, 645385210, 525831531, 1828448417, 606928073,
            1262183738, 1198396510, 945996172, -1006708699, 2097084236, -618636303 } );

    public static final CurveParams paramSet7 =
        new CurveParams( new int[] { -902086866, -291515293, 399807893, -1444458098,
            1818482932, -347266351, 220770059, -2009468807, -131555744, 990073607, -2068202662, 511083934, 1213253232,
            -944301043, -129195040, -691963906, -1619482152, 1127362728, -2083683678, -1296709725, 812220455,
            -2056204873, -1678765964, -1499687389, 881337520, -986213931, 1013610698, -1231151877, 674661905,
            -1550322417, 1411258075, 881704543 }, new int[] {
            -890972065, -2134816912, 1259119758, -2047147863, 91923628, -1002018591, 2132383447, 354848985 }, new int[] {
            -1104685486, -219028679, -629980655, -1201994066, 1306670762, -1883313345, 450676012, -734506121,
            2122533482, 1367423079, -1970611245, -1520668505, -357451142, 119100550, 2007692518, 167752831, 1805483589,
            -1328517757, -676477645, 279697495, -2082000513, 2126983784, -1230389107, 638289368, 1213634250, 968981271,
            -263925280, 1346932790, -1412202043, -423656774, 891951871, 325452207 } );

    public static final CurveParams paramSet8 =
        new CurveParams( new int[] { -1836655654, -1846751293, 101360985, -2095521114,
            972405392, -1530239647, 1471309631, -1315844859, -1980889612, -823018221, 1350830119, 341361416, 1372486222,
            -181111765, -82709388, 1016035451, 286866339, 79750844, -1571356225, -2001789767, -1191360751, -660633373,
            725080403, 374610929, -438586216, -1690439370, 1505266703, -1750875896, 2074029395, 399857628, -726677808,
            -1487609223 }, new int[] {
            -916002381, -1195913768, 804321338, -126863677, -1891490930, -989165716, -745479107, 1739981119 }, new int[] {
            2124165270, 1735348707, -1292269492, -257154730, 2006226676, 283134414, -672842357, 2069575275,
            442501349, 426116517, 1586086681, 229373963, -1626250295, 2046611843, 685434345, 76026291, 1880128439,
            1902084617, 465165838, 871247853, 1649755983, -2023097115, -352653583, -883281184, -708394256, -66374585,
            120145909, -1262254234, 1771283251, -66693490, 1397413229, 590927657 } );

    public static final CurveParams paramSet9 =
        new CurveParams( new int[] { -1315699862, -837545059, 920011413, -1368633092,
            1266509272, -1287622381, 1724552179, -2090518264, -295470108, 671423878, 1629909165, 2067803145,
            -1205798281, -640013880, 286950550, -630446566, 1408050478, 1300916642, 58123949, -616833837, 829725257,
            437799823, -630356797, 485515153, 431353141, 611230806, 763728523, -1592563059, 240811612, 1984669840,
            539599155, 1818434077 },
            new int[] { -1777204105, -552650602, 1653501770, -1999094637, 541860111, -228410165, 2108572931, 1427264089 },
            new int[] { 1058543365, 732591512, -29470897, -976882154, -517812231, -338125064, 499633803, -177420725,
            1129868416, -238750355, -713977891, 1982860259, 913850969, -903501090, 1514684260, -1070980913, 1242626497,
            -1983630370, -30289309, -423004602, 1621570028, -890456244, -2105987017, 837341033, 542885694, 1517338105,
            1046197889, -625676615, -952907093, 795294791, 1578027666, 489257006 } );

    /**
     * Always 32 words. getPrimeWords hands out this array itself, so changing it would change
     * equals and hashCode of an instance already used as a cache key.
     */
    private final int[] prime;

    /**
     * 32 words, with q in the low (highest-index) words and zeros above.
     */
    private final int[] order;

    /**
     * Same 32-word layout as prime; validate requires 1 < a < p - 1 and a^q mod p = 1.
     */
    private final int[] generator;

    /**
     * Stays null until precompute or setPrecomputation installs a table, and is only touched
     * inside synchronized methods. Row 1 holds the generator in Montgomery form, which is what
     * setPrecomputation checks.
     */
    private int[][] precomputation = null;

    // Canonical instances, each keyed by itself.
    private static Hashtable instanceCache = new Hashtable();

    static {
        // Each built-in set maps to itself. A later intern or generate that builds an equal triple
        // therefore gets the built-in object back, and intern skips validate for it.
        instanceCache.put( paramSet1, paramSet1 );
        instanceCache.put( paramSet2, paramSet2 );
        instanceCache.put( paramSet3, paramSet3 );
        instanceCache.put( paramSet4, paramSet4 );
        instanceCache.put( paramSet5, paramSet5 );
        instanceCache.put( paramSet6, paramSet6 );
        instanceCache.put( paramSet7, paramSet7 );
        instanceCache.put( paramSet8, paramSet8 );
        instanceCache.put( paramSet9, paramSet9 );
    }


    /**
     * Used for the built-in sets and by generate. It copies p and a through ByteCodec2.copyArray
     * and right-aligns q into 32 words, e.g. an 8-word q lands in order[24..31] with order[0..23]
     * zero. A q longer than 32 words makes System.arraycopy throw, and no value checks happen
     * here.
     */
    private CurveParams( int[] p, int[] q, int[] a ) {
        prime = ByteCodec2.copyArray( p );
        generator = ByteCodec2.copyArray( a );
        order = new int[32];
        System.arraycopy( q, 0, order, 32 - q.length, q.length );
    }


    /**
     * Only length checks happen here: p must measure 64 or 128 by Utils.byteLength, a no more than
     * p, and q exactly 32. Each failure throws IllegalArgumentException. Primality and
     * divisibility are left to validate, which intern runs only on a cache miss.
     */
    private CurveParams( byte[] p, byte[] q, byte[] a ) {
        int pLength = Utils.byteLength( p );
        if ( pLength != 64 && pLength != 128 )
            throw new IllegalArgumentException( "condition 2^509 < p < 2^512 || 2^1020 < p < 2^1024 is not met" );

        if ( Utils.byteLength( a ) > pLength )
            throw new IllegalArgumentException( "condition 1 < \u0430 < \u0440-1 is not met" );

        if ( Utils.byteLength( q ) != 32 )
            throw new IllegalArgumentException( "condition 2^254 < q < 2^256 is not met" );

        prime = ByteCodec2.bytesToInts( p, 32 );
        generator = ByteCodec2.bytesToInts( a, 32 );
        order = ByteCodec2.bytesToInts( q, 32 );
    }


    /**
     * Builds a candidate from the bytes, which can already throw on bad lengths, and returns the
     * cached equal instance if one exists. On a miss the candidate is validated first, so a triple
     * failing validate throws and is never cached. Only a triple that passes becomes the shared
     * instance.
     */
    public static CurveParams intern( byte[] p, byte[] q, byte[] a ) {
        CurveParams key = new CurveParams( p, q, a );
        Object val = instanceCache.get( key );
        if ( val == null ) {
            // validate has to run before put; caching first would let a rejected triple be handed
            // out by later calls.
            key.validate();
            instanceCache.put( key, key );
            val = key;
            key = null;
        }
        return (CurveParams) val;
    }




    /**
     * Produces new parameters from rng: p of 1021 to 1024 bits and q of 255 or 256 bits, chosen by
     * one random byte, then a = h^((p-1)/q) mod p for a random h, retried until a is not one. mode
     * 0 selects 16-bit sequence words and any other value 32-bit words. The result is cached
     * without calling validate, and an equal triple already cached is returned instead.
     */
    public static CurveParams generate( SeededRandomGenerator rng, int mode ) {
        byte[] buf = { 0 };
        int[] elem = new int[1], power = new int[1];
        rng.nextBytes( buf );
        // Bits 0-1 of the byte add 0 to 3 to 1021 and bit 2 adds 0 or 1 to 255; e.g. buf[0] = 0x06
        // gives primeBitLength 1023 and orderBitLength 256.
        int primeBitLength = 1021 + ( buf[0] & 0x03 ), orderBitLength = 255 + ( ( buf[0] >> 2 ) & 0x01 );
        int[] p = new int[32], q = new int[8], bound = new int[32], candidate = new int[32], a = new int[32];
        final int wordSize = ( mode == 0 ) ? 16 : 32;

        // The sequence seed must be nonzero. In 16-bit mode it is cut to its low 16 bits first, so
        // a draw whose low half is zero is also retried.
        do {
            rng.fillInts( elem, 0, elem.length );
            if ( 16 == wordSize ) {
                elem[0] &= 0xFFFF;
            }
        } while ( elem[0] == 0 );

        // Same rule for the sequence increment, drawn after the seed from the same rng.
        do {
            rng.fillInts( power, 0, power.length );
            if ( 16 == wordSize ) {
                power[0] &= 0xFFFF;
            }
        } while ( power[0] == 0 );

        // p receives 32 words with q dividing p - 1 by construction. q receives the low 8 words of
        // the order prime, which is why q is declared with 8 words.
        computeWindowStep( elem[0], power[0], primeBitLength, orderBitLength, wordSize, p, q );

        // bound is a separate copy of p passed through addWordInPlace with -2, so p itself stays
        // unchanged for the residue test and the constructor.
        System.arraycopy( p, 0, bound, 0, 32 );
        MultiPrecisionMath.addWordInPlace( bound, -2 );

        MultiPrecisionMath nat = new MultiPrecisionMath( 32 );
        // randomBelowFrom fills candidate from rng with bound as its limit, and one is added so a
        // zero draw is never used as the base. checkOrderStep writes candidate^((p-1)/q) mod p
        // into a and returns true when that is one, so only that case repeats. Because q is a
        // probable prime dividing p - 1, any other result has order q.
        do {
            nat.randomBelowFrom( rng, bound, candidate );
            MultiPrecisionMath.addWordInPlace( candidate, 1 );
        } while ( checkOrderStep( p, q, candidate, a ) );

        // An equal instance already in the cache wins over the new one, keeping one object per
        // triple.
        CurveParams params = new CurveParams( p, q, a );
        Object key = instanceCache.get( params );
        if ( key == null ) {
            instanceCache.put( params, params );
        } else {
            params = (CurveParams) key;
        }
        return params;
    }


    /**
     * The byte length is four per word counted by Utils.wordLength(prime), the same length
     * getGenerator uses, so p and a are encoded equally wide.
     */
    public byte[] getPrime() {
        return ByteCodec2.intsToBytes( prime, 4 * Utils.wordLength( prime ) );
    }


    /**
     * Always 32 bytes, matching the length the byte constructor requires for q.
     */
    public byte[] getOrder() {
        return ByteCodec2.intsToBytes( order, 32 );
    }


    /**
     * Sized from the prime's word count rather than the generator's own, so a is encoded at p's
     * width.
     */
    public byte[] getGenerator() {
        return ByteCodec2.intsToBytes( generator, 4 * Utils.wordLength( prime ) );
    }


    /**
     * Returns the internal array, not a copy. Package callers must not modify it, because cached
     * instances depend on it for equals and hashCode.
     */
    int[] getPrimeWords() {
        return prime;
    }


    /**
     * Internal array, 32 words with q right-aligned; same rule against modification as
     * getPrimeWords.
     */
    int[] getOrderWords() {
        return order;
    }


    /**
     * Internal array; same rule against modification as getPrimeWords.
     */
    int[] getGeneratorWords() {
        return generator;
    }


    /**
     * Synchronized with precompute and setPrecomputation, so a reader sees either the old table or
     * a fully built new one. May return null.
     */
    synchronized int[][] getPrecomputation() {
        return precomputation;
    }


    /**
     * Derives a window width from size through ByteCodec2.incrementIfInRange, and zero clears the
     * table. Otherwise the generator is converted to Montgomery form over p, and a table of that
     * width is built from it, replacing any earlier table.
     */
    public synchronized void precompute( int size ) {
        int w = ByteCodec2.incrementIfInRange( size );
        if ( w != 0 ) {
            MontgomeryField field = new MontgomeryField( prime, 2 );
            int[] a = new int[32];
            field.toMont( generator, a );
            precomputation = field.precomputeTable( a, w );
        } else {
            precomputation = null;
        }
    }


    /**
     * Takes a buffer produced by encodePrecomputation, and null clears the table. Row 1 of the
     * unpacked table must equal the generator in Montgomery form over p, otherwise
     * IllegalArgumentException is thrown before assignment and the current table stays. This keeps
     * a table built for other parameters from being installed.
     */
    public synchronized void setPrecomputation( byte[] buf ) {
        if ( buf != null ) {
            MontgomeryField field = new MontgomeryField( prime, 2 );
            int[] a = new int[32];
            int[][] t = field.unpackTable( buf );
            field.toMont( generator, a );
            if ( !MultiPrecisionMath.equals( a, t[1] ) )
                throw new IllegalArgumentException( "precomputations are not for current GF(p) element a" );

            precomputation = t;
        } else {
            precomputation = null;
        }
    }


    /**
     * Serializes the current table together with p for a later setPrecomputation, and returns null
     * when no table is set.
     */
    public synchronized byte[] encodePrecomputation() {
        if ( precomputation != null ) {
            return MontgomeryField.packTable( prime, precomputation );
        }
        return null;
    }


    /**
     * Compares only the p, q and a word arrays; precomputation is ignored, so instances that
     * differ only in their tables are equal. instanceCache relies on this to find an existing
     * triple.
     */
    @Override
    public boolean equals( Object arg ) {
        if ( this == arg )
            return true;

        if ( !( arg instanceof CurveParams ) )
            return false;

        CurveParams key = (CurveParams) arg;
        if ( !MultiPrecisionMath.equals( prime, key.prime ) )
            return false;

        if ( !MultiPrecisionMath.equals( order, key.order ) )
            return false;

        if ( !MultiPrecisionMath.equals( generator, key.generator ) )
            return false;

        return true;
    }


    @Override
    public int hashCode() {
        // Combines the three array hashes with the factor 31 over exactly the fields equals
        // compares, as Hashtable needs.
        int result = MultiPrecisionMath.hashCode( prime );
        result = 31 * result + MultiPrecisionMath.hashCode( order );
        result = 31 * result + MultiPrecisionMath.hashCode( generator );
        return result;
    }


    /**
     * Runs the checks intern needs before caching and throws IllegalArgumentException at the first
     * failure. It checks the bit-length ranges of p and q, probable primality of both, 1 < a < p -
     * 1, q dividing p - 1, and a^q mod p = 1.
     */
    void validate() {
        MontgomeryField field = new MontgomeryField( prime );
        MultiPrecisionMath nat = field.getNat();

        int pLength = MultiPrecisionMath.bitLength( prime );
        // Accepted p lengths are 510 to 512 and 1021 to 1024 bits; e.g. 512 passes while 513 and
        // 1020 fail.
        if ( pLength <= 509 || pLength > 1024 || ( pLength > 512 && pLength <= 1020 ) )
            throw new IllegalArgumentException( "condition 2^509 < p < 2^512 || 2^1020 < p < 2^1024 is not met" );

        if ( !MultiPrecisionMath.isProbablePrime( prime ) )
            throw new IllegalArgumentException( "parameter p is not prime" );

        // p1 = p - 1 serves both as the upper limit for a and as the dividend in the divisibility
        // test.
        int[] p1 = new int[32];
        nat.subtractInto( prime, nat.getOneVec(), p1 );
        // bitLength <= 1 rejects a = 0 and a = 1, and compareMagnitude >= 0 rejects any a >= p -
        // 1.
        if ( MultiPrecisionMath.bitLength( generator ) <= 1 || MultiPrecisionMath.compareMagnitude( generator, p1 ) >= 0 )
            throw new IllegalArgumentException( "condition 1 < a < p - 1 is not met" );

        int qLength = MultiPrecisionMath.bitLength( order );
        if ( !( qLength == 255 || qLength == 256 ) )
            throw new IllegalArgumentException( "condition 2^254 < q < 2^256 is not met" );

        if ( !MultiPrecisionMath.isProbablePrime( order ) )
            throw new IllegalArgumentException( "parameter q is not prime" );

        int[] r = new int[32];
        int[] long_half = new int[64];
        ByteCodec2.copyRightAligned( p1, long_half );
        nat.divideWords( long_half, order, null, r );
        if ( !MultiPrecisionMath.equals( r, nat.getZeroVec() ) )
            throw new IllegalArgumentException( "parameter q doesn't divide p - 1" );

        // r is reused for a^q mod p. With q prime dividing p - 1 and a > 1, a result of one means
        // a has order exactly q.
        field.modExp( generator, order, r );
        if ( !MultiPrecisionMath.equals( r, nat.getOneVec() ) )
            throw new IllegalArgumentException( "condition a^q (mod p) = 1 is not met" );
    }

    /**
     * Builds a prime of modulusBitLength bits by repeatedly extending a small starting prime,
     * using a linear congruential sequence seeded with value[0] as the source of random bits.
     * The last sequence state is written back to value[0].
     */
    static void computeModularStep( int[] value, int incriment, int modulusBitLength, int wordSize,
                                            int[] modulus, int[] generator ) {

        // Constants hold their value in word 31, the least significant.
        int[] one = new int[32];
        one[31] = 1;
        int[] two = new int[32];
        two[31] = 2;
        MultiPrecisionMath arithmetic = new MultiPrecisionMath( 32 );
        long word;
        // word is the sequence multiplier. It is a long, so active * word is formed in 64 bits
        // before masking to wordSize bits.
        if ( wordSize == 16 ) {
            word = 19381;
        } else {
            word = 97781173;
        }
        int active = 0;
        int index = 0;
        int length = 0;
        int bytes = 0;
        int[] shift = new int[7];
        int[] t = new int[64];
        int[] prime = new int[32];
        int[] exponent = new int[32];
        int[] q = new int[64];
        int[] r = new int[32];
        int[] s = new int[64];
        int[] d = new int[32];
        int[] check1 = new int[32];
        int[] check2 = new int[32];
        // step is a state label: cases fall through in order, and an assignment to step followed
        // by continue jumps back. Step 6 redraws random bits, step 11 retries with r + 2, step 5
        // starts the next larger prime, and step 15 ends the loop.
        int step = 1;
        while ( step <= 14 ) {
            switch ( step ) {
                case 1:

                    // active carries the sequence state across every level and is written back to
                    // value[0] at the end.
                    active = value[0];
                case 2:

                    // bit lengths of the intermediate primes, halving down to the word size
                    shift[0] = modulusBitLength;
                    // Example: 256 bits with wordSize 32 gives 256, 128, 64, 32 and index 3. The 7
                    // slots of shift suffice for 1024 halving down to 16 (index 6).
                    // modulusBitLength must exceed wordSize, since index 0 makes length -1 and
                    // shift[length] then throws at step 5.
                    for ( index = 0; shift[index] > wordSize; ++index ) {
                        shift[index + 1] = shift[index] >> 1;
                    }

                case 3:

                    // Starting from one shifted by shift[index] - 1 bits plus one, the value is
                    // stepped by two until isProbablePrime accepts it. This base prime is parked
                    // in the low half of t, where step 5 picks up each level's prime.
                    MultiPrecisionMath.shiftRight( one, shift[index] - 1, prime );
                    ++prime[31];
                    while ( !MultiPrecisionMath.isProbablePrime( prime ) ) {
                        arithmetic.addInto( two, prime, prime );
                    }
                    System.arraycopy( prime, 0, t, 32, 32 );

                case 4:

                    // length indexes the level being built, counting down from index - 1 to 0;
                    // level 0 has modulusBitLength bits.
                    length = index - 1;
                case 5:

                    System.arraycopy( t, 32, prime, 0, 32 );
                    // bytes is the number of sequence outputs covering shift[length] bits, rounded
                    // up; e.g. 128 bits takes 4 outputs with 32-bit words and 8 with 16-bit words.
                    bytes = ( shift[length] + wordSize - 1 ) / wordSize;

                case 6:
                case 7:
                case 8:

                    int j;
                    for ( j = q.length - 1; j >= 0; --j ) {
                        q[j] = 0;
                    }
                    // With 16-bit words two outputs share an int, the first in the low half, and
                    // with 32-bit words each output fills one int. Ints fill from q[63] toward
                    // lower indices, and each output uses the current state before it advances.
                    int size = 32 / wordSize;
                    for ( j = 0; j < bytes; ++j ) {
                        q[63 - j / size] |= ( active << ( ( j % size ) * wordSize ) );
                        // Masking to wordSize bits keeps the state within one output width.
                        active = (int) ( ( active * word + incriment ) & ( ( 1L << wordSize ) - 1 ) );
                    }

                case 9:

                    // r becomes the start value divided by prime, rounded up, by adding prime - 1
                    // first. b collects the flags returned by that add and subtract and becomes
                    // the top word of the 64-word dividend s, so a carry is not lost.
                    MultiPrecisionMath.shiftRight( one, shift[length] - 1, r );
                    int b = 0;
                    b += arithmetic.addInto( r, prime, r );
                    b += arithmetic.subtractInto( r, one, r );
                    for ( j = 0; j < 31; ++j ) {
                        s[j] = 0;
                    }
                    s[31] = b;
                    System.arraycopy( r, 0, s, 32, 32 );

                    arithmetic.divideWords( s, prime, s, null );

                    System.arraycopy( s, 32, r, 0, 32 );

                    // The random value is divided by prime and shifted by bytes * wordSize -
                    // (shift[length] - 1) bits. The low 32 words d of the result are then added to
                    // r as the random offset.
                    arithmetic.divideWords( q, prime, q, null );
                    MultiPrecisionMath.shiftLeft( q, 0, bytes * wordSize - ( shift[length] - 1 ), q );

                    System.arraycopy( q, 32, d, 0, 32 );

                    arithmetic.addInto( r, d, r );
                    // Keeping r even makes prime * r + 1 odd, since prime is odd.
                    if ( ( r[31] & 1 ) == 1 ) {
                        arithmetic.addInto( r, one, r );
                    }

                case 10:
                case 11:

                    // candidate = prime * r + 1
                    arithmetic.multiplyWords( prime, r, t );
                    // Adds one to the 64-word product; the carry loop stops at the first word that
                    // does not overflow.
                    long c = 1;
                    for ( j = 63; c == 1; j-- ) {
                        c += t[j] & 0xFFFFFFFFL;
                        t[j] = (int) c;
                        c = c >>> 32;
                    }

                case 12:

                    // A candidate longer than shift[length] bits is discarded, and step 6 redraws
                    // random bits from the advanced sequence state.
                    if ( MultiPrecisionMath.bitLength( t ) > shift[length] ) {
                        step = 6;
                        continue;
                    }

                    System.arraycopy( t, 32, d, 0, 32 );

                case 13:

                    // Tests t = prime * r + 1 with d as its low 32 words. 2^(t-1) mod t must be
                    // one while 2^r mod t must not be. On success length drops; otherwise r grows
                    // by two and step 11 recomputes t.
                    MontgomeryField field = new MontgomeryField( d, 0 );
                    System.arraycopy( t, 32, exponent, 0, 32 );
                    arithmetic.subtractInto( exponent, one, exponent );

                    field.modExp( two, exponent, check1 );
                    field.modExp( two, r, check2 );

                    if ( MultiPrecisionMath.equals( check1, one ) && !MultiPrecisionMath.equals( check2, one ) ) {

                        // After the decrement, the check below the switch returns to step 5 while
                        // length >= 0, taking the new prime from the low half of t.
                        --length;
                    } else {
                        arithmetic.addInto( r, two, r );
                        step = 11;
                        continue;
                    }

                case 14:

                    break;
                default:
                    throw new IllegalStateException( "Incorrect 'step' variable. How did this happened?" );
            }
            // Reached after case 14 breaks out of the switch; a negative length means level 0 has
            // been accepted.
            if ( length >= 0 ) {
                step = 5;
                continue;
            }
            step = 15;
        }

        // Writing active back lets the caller continue the same sequence, as computeWindowStep
        // does between its two calls.
        value[0] = active;

        if ( modulus != null ) {
            // modulus gets the last accepted prime, held in the low half of t.
            System.arraycopy( t, 32, modulus, 0, 32 );
        }

        if ( generator != null ) {
            // prime still holds the previous level's prime of shift[1] bits, not the final one, so
            // generator gets the low 16 words of that prime.
            System.arraycopy( prime, 16, generator, 0, 16 );
        }

    }

    /**
     * Builds a prime modulus of modulusBitLength bits such that modulus - 1 is divisible by a prime
     * of generatorBitLength bits; the low 8 words of that prime go to generator.
     */
    static void computeWindowStep( int value, int incriment, int modulusBitLength, int generatorBitLength,
                                           int wordSize, int[] modulus, int[] generator ) {
        // Each mode uses 1024 random bits: 64 outputs of 16 bits or 32 outputs of 32 bits. word is
        // an int here, so value * word may overflow, but masking keeps only the low wordSize bits,
        // which the overflow does not disturb.
        int word = ( wordSize == 16 ) ? 19381 : 97781173;
        int bytes = ( wordSize == 16 ) ? 64 : 32;
        int[] r = new int[32];
        int[] q = new int[64];
        int[] primeQ = new int[32];
        int[] g = new int[32];
        int[] d = new int[32];
        int[] one = new int[32];
        one[31] = 1;
        int[] two = new int[32];
        two[31] = 2;
        int[] s = new int[64];
        int[] temp = new int[64];
        int[] t = new int[32];
        int[] check1 = new int[32];
        int[] check2 = new int[32];

        // halfArithmetic works on 16-word numbers to form the 32-word product g; arithmetic works
        // on 32-word numbers.
        MultiPrecisionMath halfArithmetic = new MultiPrecisionMath( 16 );
        MultiPrecisionMath arithmetic = new MultiPrecisionMath( 32 );

        int[] upper = new int[32];
        int[] candidate = new int[32];

        int[] tempQ = new int[1];

        // line is a state label like step in computeModularStep: cases fall through, line = 3
        // redraws random bits, line = 8 retries with r + 2, and line = 11 exits.
        int line = 1;
        while ( line != 11 ) {
            switch ( line ) {

                case 1:

                    // The sequence state passes through tempQ into computeModularStep and back, so
                    // both primes come from one continuing sequence.
                    tempQ[0] = value;
                    // primeQ becomes the order prime of generatorBitLength bits.
                    computeModularStep( tempQ, incriment, generatorBitLength, wordSize, primeQ, null );
                    value = tempQ[0];

                case 2:

                    tempQ[0] = value;
                    // d becomes a prime built for 512 bits.
                    computeModularStep( tempQ, incriment, 512, wordSize, d, null );
                    value = tempQ[0];
                    int[] d1 = new int[16];
                    int[] t1 = new int[16];
                    System.arraycopy( primeQ, 16, d1, 0, 16 );
                    System.arraycopy( d, 16, t1, 0, 16 );

                    // g = q * d from the low 16 words of each. The modulus will be g * r + 1, so q
                    // divides modulus - 1 by construction.
                    halfArithmetic.multiplyWords( d1, t1, g );

                case 3:
                case 4:
                case 5:

                    int j;
                    for ( j = 0; j < q.length; ++j ) {
                        q[j] = 0;
                    }
                    int[] tmp = new int[2];
                    int size = 32 / wordSize;
                    // Same packing as in computeModularStep, filling all 1024 bits of the low half
                    // of q.
                    for ( j = 0; j < bytes; ++j ) {
                        q[63 - j / size] |= ( value << ( ( j % size ) * wordSize ) );
                        value = (int) ( ( value * word + incriment ) & ( ( 1L << wordSize ) - 1 ) );
                    }
                case 6:
                case 7:

                    // r becomes the start value over g, rounded up, using the same
                    // carry-into-top-word step. The random value divided by g and shifted by 1024
                    // - modulusBitLength + 1 bits is added to r. r is then made even, so g * r + 1
                    // is odd because g is odd times odd.
                    MultiPrecisionMath.shiftRight( one, modulusBitLength - 1, r );
                    int b = 0;

                    b += arithmetic.addInto( r, g, r );
                    b += arithmetic.subtractInto( r, one, r );
                    for ( j = 0; j < s.length; ++j ) {
                        s[j] = 0;
                    }
                    s[31] = b;
                    System.arraycopy( r, 0, s, 32, 32 );

                    arithmetic.divideWords( s, g, s, null );

                    System.arraycopy( s, 32, r, 0, 32 );

                    arithmetic.divideWords( q, g, q, null );
                    MultiPrecisionMath.shiftLeft( q, 0, 1024 - modulusBitLength + 1, q );

                    d1 = new int[32];
                    System.arraycopy( q, 32, d1, 0, 32 );

                    arithmetic.addInto( r, d1, r );
                    if ( ( r[31] & 1 ) == 1 ) {
                        arithmetic.addInto( r, one, r );
                    }

                case 8:

                    // candidate modulus = g * r + 1
                    arithmetic.multiplyWords( g, r, temp );

                    // The +1 is applied to the low 32 words first, and is redone across the full
                    // 64-word temp only when that overflows.
                    System.arraycopy( temp, 32, upper, 0, 32 );

                    if ( arithmetic.addInto( upper, one, upper ) == 0 ) {

                        System.arraycopy( upper, 0, temp, 32, 32 );
                    } else {

                        arithmetic.addInto( temp, one, temp );
                    }
                    break;

                case 9:
                    break;

                case 10:

                    // Same test as step 13 of computeModularStep: 2^(candidate-1) mod candidate
                    // must be one while 2^r must not be.
                    System.arraycopy( temp, 32, candidate, 0, 32 );

                    MontgomeryField field = new MontgomeryField( candidate );
                    System.arraycopy( temp, 32, t, 0, 32 );
                    arithmetic.subtractInto( t, one, t );

                    field.modExp( two, t, check1 );
                    field.modExp( two, r, check2 );

                    if ( MultiPrecisionMath.equals( check1, one ) && !MultiPrecisionMath.equals( check2, one ) ) {
                        line = 11;
                        continue;
                    }

                    arithmetic.addInto( r, two, r );

                    line = 8;
                    continue;
                default:
                    throw new IllegalStateException( "Incorrect 'line' variable. How did this happened?" );
            }
            if ( MultiPrecisionMath.bitLength( temp ) > modulusBitLength ) {
                line = 3;
                continue;
            }
            line = 10;
        }

        // modulus receives the low 32 words of the accepted candidate.
        System.arraycopy( temp, 32, modulus, 0, 32 );

        // primeQ.length - 8 is 24, so words 24..31 are copied, enough for a q of up to 256 bits.
        System.arraycopy( primeQ, primeQ.length - 8, generator, 0, 8 );

    }

    /**
     * Computes residue = a^((p - 1) / q) mod p and reports whether it equals one.
     */
    static boolean checkOrderStep( int[] p, int[] q, int[] a, int[] residue ) {
        // generate passes its random base as a, and residue becomes the generator it keeps.
        MontgomeryField field = new MontgomeryField( p, 0 );
        MultiPrecisionMath nat = new MultiPrecisionMath( 32 );
        MultiPrecisionMath qnat = new MultiPrecisionMath( 16 );
        int[] degree = new int[32];
        int[] q1 = new int[16];
        int[] one = new int[32];
        one[31] = 1;
        // q is right-aligned into 16 words to match the 16-word divider qnat; an 8-word q lands in
        // q1[8..15].
        System.arraycopy( q, 0, q1, q1.length - q.length, q.length );

        // degree becomes p - 1 and is then replaced by its quotient by q. The remainder is
        // dropped, which is exact when q divides p - 1, as computeWindowStep ensures.
        nat.subtractInto( p, one, degree );
        qnat.divideWords( degree, q1, degree, null );

        field.modExp( a, degree, residue );

        // A true result makes generate draw another base, because a residue of one has order 1
        // rather than q.
        return MultiPrecisionMath.equals( residue, one );
    }

}
