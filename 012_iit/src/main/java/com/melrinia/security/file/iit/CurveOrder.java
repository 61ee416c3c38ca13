/*
 * Represents a parameter set made of a modulus p, an order q and an element a, each kept as a
 * 32-word array. Nine preset sets are built from word tables and placed in a shared cache when the
 * class loads. getInstance converts byte inputs and returns the cached instance equal to them.
 * Otherwise it checks sizes, primality, divisibility and the order of a, then caches and returns
 * the new set. equals and hashCode over the three arrays drive these lookups, and GostSigner also
 * uses equals to decide whether to rebuild its fields.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.core.MontgomeryField;
import com.melrinia.security.core.MultiPrecisionMath;
import java.util.Hashtable;

public final class CurveOrder {

   /**
    * Presets go through the int constructor, so none of the checks in getInstance run on them;
    * their order tables hold 8 words, which the constructor right-aligns.
    */
   private static CurveOrder presetA = new CurveOrder(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -293506386, -1986633585, -1231857224, -1632097687, -2059071262, -1753592477, -1130941908, -438553722, -368438605, 1139349775, 588739897, -2074592904, 1806746437, -781871250, -233218359, -1312589341}, new int[]{-1735303554, -937009441, -844947832, -230159907, -1335575097, 677238029, 1921642668, 1867111725}, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1634335979, 13137738, -2037021996, -1344397017, -1347607240, -1263130870, 1870432311, -1257418510, 108353924, -1533128557, 81152190, 716548785, -1900139308, 1791219785, 1528048294, -836509156});
   private static CurveOrder presetB = new CurveOrder(new int[]{-1416677485, -2091494754, -2028661567, -192127812, -411357361, -912103622, -1027513027, -1466417008, -1062440073, 1364828779, -279342947, 1285047907, 309387622, 1403396934, 1760732458, 27499410, 345040532, -1057946443, -1926359913, 265073784, -108199447, 1973486219, -1791567598, -565037358, -584072298, -1217309863, 1296136312, 241112823, 407313953, 298372708, -1479024234, -94956499}, new int[]{-1128256352, -833681581, -334098338, -439013206, 13868849, 1904487090, -1019960725, 1599565327}, new int[]{947109860, -1577120699, -1173174920, 1549975411, -673486122, 522970976, -1140137466, 2107904712, -567360074, 728787770, -875268293, -557393445, 445701427, -1960394912, -1295726093, -424254164, 1836170796, -527454909, 1705048122, 672052610, -1465946651, -887672049, -905256497, -1326494692, 1003821641, 1502653041, 970458257, 438500321, 1934833718, -870992660, 1169822171, 54134788});
   private static CurveOrder presetC = new CurveOrder(new int[]{-1260232965, 26098827, -2024776150, 1733639262, -598293871, 1266569097, -767622160, 863495946, 688081053, -703694783, -1925348066, -615311420, -2028060496, 1109967799, -1876335676, -1210557102, -1180006158, -1344541912, -628594218, -544970211, -1735242094, 1432468841, 806067677, 97666997, -1842506116, -1157470440, -2117763824, -437292333, -421866462, 1036528289, -137352890, 1369735391}, new int[]{-1759235420, 924289840, -1114236581, 2000128427, 805246297, 1259826641, 1974874710, -296029489}, new int[]{-1881970895, 594957499, -467706081, -2074876132, -1542127678, 740677909, 815684910, 1654825580, 1897001980, 2035715503, -1607990225, -509269500, -1988076531, -375282583, -935016502, -1142005156, 813205644, 495316648, -2081313445, -991529106, -1910896816, -1859258801, 2039833753, -236879289, 1527472354, 1663753432, -812324411, 1339159473, 165158656, -1087719221, -2044010627, 1085879962});
   private static CurveOrder presetD = new CurveOrder(new int[]{-963174459, 1965339404, -1877424666, 568202569, -1758034609, 1453783214, -430278080, 1177727420, -264986628, -1345648112, 829921055, -1050596644, -611545911, 952566309, -922938705, -266658554, 1309333245, -424963751, 376224242, -65593966, -255034518, 1798100986, 875219938, -919512510, -713641492, -831018653, 360660235, -647328080, -1326231510, -768077797, 85025588, -236603477}, new int[]{-1331862708, 277454039, -725375131, 1946411096, 280001633, -1500988750, -1015068834, 814417415}, new int[]{1025946727, -649445380, -1653489779, -1198309244, 326264051, -1024857322, -593357640, -1132689628, -2060228796, -1823485201, 1497627117, 192174992, -1438725929, 215781736, 611890788, -1562248965, 1456403095, 804159195, 139130694, 1100711247, -1392325570, 910622510, 437837131, -348371721, -227256952, 43403623, 1162267793, -2017327109, -1892881176, -500613272, 962348804, -1358644555});
   private static CurveOrder presetE = new CurveOrder(new int[]{-1651972393, -30207043, 779377788, -584402450, 1257490569, -1635484185, 1244887102, -1500790011, -2001068173, -1939165302, -1286581473, 408208259, 2093205600, -2628895, 113505851, 1032473603, 1290221890, -1497115259, -1248211095, 1591190468, -1455740012, 2071025595, 438043706, -1273051050, 1818314217, 950407568, 1843450670, 1445237846, -1652647526, 232414343, -1679977986, 307098089}, new int[]{-86173318, -1122393676, 1698622711, -324741470, 723484553, 996417424, 373423029, 1429557167}, new int[]{1950870897, 1446053273, 118166112, -1723357752, -928488868, -238082773, 1081815839, -1814677027, -776324826, 1457441433, 768619829, 1126801897, 1517171414, -193428775, 1622733066, -889226899, 332240401, -128722250, -765315965, -462976912, -2070703238, 438912037, -1733377312, 1948262998, 876674716, 410259150, 1734716421, -84925274, 1258450558, 1082671233, -1634324866, 1598036707});
   private static CurveOrder presetF = new CurveOrder(new int[]{-2131688749, 722456935, -798375302, 813357778, -999945959, 81504853, -709309328, 653457313, -1852077812, -1236089842, 89005715, 108223299, -676169235, -544144896, 484041128, 838765078, 1055754667, 131017406, -2109559651, -304234600, -701702703, -363897067, -744215962, 2008928915, -1304272704, -226750691, 362055188, -714623377, -1459438943, 443133499, -827475069, -476460619}, new int[]{-252361532, 413844020, -159125453, 1360750018, 374449671, -1948635799, -1147178200, 1733304649}, new int[]{1808534351, -1380743012, 503754194, 1019255690, -1225990433, 1945126450, 1499391013, 382639, 1599790660, -887216410, 641492771, 1204789871, -1634495640, 510358935, 863522014, 1572706836, -1550620193, -643848100, -1060044223, -1006566589, -213216967, 980446449, 645385210, 525831531, 1828448417, 606928073, 1262183738, 1198396510, 945996172, -1006708699, 2097084236, -618636303});
   private static CurveOrder presetG = new CurveOrder(new int[]{-902086866, -291515293, 399807893, -1444458098, 1818482932, -347266351, 220770059, -2009468807, -131555744, 990073607, -2068202662, 511083934, 1213253232, -944301043, -129195040, -691963906, -1619482152, 1127362728, -2083683678, -1296709725, 812220455, -2056204873, -1678765964, -1499687389, 881337520, -986213931, 1013610698, -1231151877, 674661905, -1550322417, 1411258075, 881704543}, new int[]{-890972065, -2134816912, 1259119758, -2047147863, 91923628, -1002018591, 2132383447, 354848985}, new int[]{-1104685486, -219028679, -629980655, -1201994066, 1306670762, -1883313345, 450676012, -734506121, 2122533482, 1367423079, -1970611245, -1520668505, -357451142, 119100550, 2007692518, 167752831, 1805483589, -1328517757, -676477645, 279697495, -2082000513, 2126983784, -1230389107, 638289368, 1213634250, 968981271, -263925280, 1346932790, -1412202043, -423656774, 891951871, 325452207});
   private static CurveOrder presetH = new CurveOrder(new int[]{-1836655654, -1846751293, 101360985, -2095521114, 972405392, -1530239647, 1471309631, -1315844859, -1980889612, -823018221, 1350830119, 341361416, 1372486222, -181111765, -82709388, 1016035451, 286866339, 79750844, -1571356225, -2001789767, -1191360751, -660633373, 725080403, 374610929, -438586216, -1690439370, 1505266703, -1750875896, 2074029395, 399857628, -726677808, -1487609223}, new int[]{-916002381, -1195913768, 804321338, -126863677, -1891490930, -989165716, -745479107, 1739981119}, new int[]{2124165270, 1735348707, -1292269492, -257154730, 2006226676, 283134414, -672842357, 2069575275, 442501349, 426116517, 1586086681, 229373963, -1626250295, 2046611843, 685434345, 76026291, 1880128439, 1902084617, 465165838, 871247853, 1649755983, -2023097115, -352653583, -883281184, -708394256, -66374585, 120145909, -1262254234, 1771283251, -66693490, 1397413229, 590927657});
   private static CurveOrder presetI = new CurveOrder(new int[]{-1315699862, -837545059, 920011413, -1368633092, 1266509272, -1287622381, 1724552179, -2090518264, -295470108, 671423878, 1629909165, 2067803145, -1205798281, -640013880, 286950550, -630446566, 1408050478, 1300916642, 58123949, -616833837, 829725257, 437799823, -630356797, 485515153, 431353141, 611230806, 763728523, -1592563059, 240811612, 1984669840, 539599155, 1818434077}, new int[]{-1777204105, -552650602, 1653501770, -1999094637, 541860111, -228410165, 2108572931, 1427264089}, new int[]{1058543365, 732591512, -29470897, -976882154, -517812231, -338125064, 499633803, -177420725, 1129868416, -238750355, -713977891, 1982860259, 913850969, -903501090, 1514684260, -1070980913, 1242626497, -1983630370, -30289309, -423004602, 1621570028, -890456244, -2105987017, 837341033, 542885694, 1517338105, 1046197889, -625676615, -952907093, 795294791, 1578027666, 489257006});

   /**
    * Zero padding sits in the leading words: the constructor right-aligns a shorter order table
    * and leaves zeros in front of it.
    */
   private final int[] prime;
   private final int[] order;
   private final int[] generator;
   private int[][] precomputedTable = null;
   /**
    * Maps each accepted parameter set to itself, so equal inputs resolve to one shared instance;
    * being static, it is shared by all callers.
    */
   private static Hashtable instanceCache = new Hashtable();

   static {
      // This block must stay after the instanceCache initializer: static initializers run in text
      // order, and before that line the field is still null.
      instanceCache.put(presetA, presetA);
      instanceCache.put(presetB, presetB);
      instanceCache.put(presetC, presetC);
      instanceCache.put(presetD, presetD);
      instanceCache.put(presetE, presetE);
      instanceCache.put(presetF, presetF);
      instanceCache.put(presetG, presetG);
      instanceCache.put(presetH, presetH);
      instanceCache.put(presetI, presetI);
   }

   /**
    * Called only for the presets; the arrays go through Asn1Codec.copyInts as given, with no size,
    * primality or divisibility checks.
    */
   private CurveOrder(final int[] prime, final int[] order, final int[] generator) {
      this.prime = Asn1Codec.copyInts(prime);
      this.generator = Asn1Codec.copyInts(generator);
      this.order = new int[32];
      // Right-aligns the order into 32 words, so an 8-word table lands at indices 24 to 31 and
      // indices 0 to 23 stay zero.
      System.arraycopy(order, 0, this.order, 32 - order.length, order.length);
   }

   private CurveOrder(final byte[] prime, final byte[] order, final byte[] generator) {
      // Besides the check on p, a may be no longer than p in bytes and q must be exactly 32 bytes;
      // exact bit bounds, primality and divisibility are left to getInstance.
      int primeByteCount;
      // Only Asn1Codec.significantByteCount results of 64 or 128 pass. Anything else is rejected before any
      // conversion.
      if ((primeByteCount = Asn1Codec.significantByteCount(prime)) != 64 && primeByteCount != 128) {
         throw new IllegalArgumentException("condition 2^509 < p < 2^512 || 2^1020 < p < 2^1024 is not met");
      } else if (Asn1Codec.significantByteCount(generator) > primeByteCount) {
         throw new IllegalArgumentException("condition 1 < а < р-1 is not met");
      } else if (Asn1Codec.significantByteCount(order) != 32) {
         throw new IllegalArgumentException("condition 2^254 < q < 2^256 is not met");
      } else {
         // Converts all three values to 32 words, the width that getInstance and GostSigner size
         // their buffers for.
         this.prime = Asn1Codec.bytesToInts(prime, 32);
         this.generator = Asn1Codec.bytesToInts(generator, 32);
         this.order = Asn1Codec.bytesToInts(order, 32);
      }
   }

   /**
    * Checks run in this order: byte sizes in the constructor, then the cache lookup, then for a
    * new set the bit length of p, primality of p, 1 < a < p - 1, bit length and primality of q, q
    * dividing p - 1, and a^q mod p = 1; the first failure throws IllegalArgumentException and
    * nothing is cached.
    */
   public static CurveOrder getInstance(final byte[] prime, final byte[] order, final byte[] a) {
      CurveOrder params = new CurveOrder(prime, order, a);
      Object instance;
      // A hit returns the cached instance and drops the fresh one, so presets and earlier accepted
      // sets skip the costly checks; the lookup depends on equals and hashCode below.
      if ((instance = instanceCache.get(params)) == null) {
         CurveOrder candidate = params;
         // pField is built from p before p's bit length is checked; its MultiPrecisionMath
         // supplies the subtraction, the division and the one and zero vectors, and pField itself
         // computes the power of a.
         MontgomeryField pField = new MontgomeryField(params.prime);
         MultiPrecisionMath pCtx = pField.getNatOps();
         int pLength;
         // Accepts 510 to 512 or 1021 to 1024 bits: 509 fails the first test, 1025 fails the
         // second and 700 fails the third.
         if ((pLength = MultiPrecisionMath.bitLength(params.prime)) <= 509 || pLength > 1024 || pLength > 512 && pLength <= 1020) {
            throw new IllegalArgumentException("condition 2^509 < p < 2^512 || 2^1020 < p < 2^1024 is not met");
         } else if (!MultiPrecisionMath.isProbablePrime(params.prime)) {
            throw new IllegalArgumentException("parameter p is not prime");
         } else {
            // pMinusOne is used twice: as the upper bound on a and as the dividend in the
            // divisibility check.
            int[] pMinusOne = new int[32];
            pCtx.subtractInto(params.prime, pCtx.getOneVec(), pMinusOne);
            // bitLength above 1 means a is at least 2 (a = 1 has bitLength 1), and the strict
            // comparison also rejects a = p - 1.
            if (MultiPrecisionMath.bitLength(params.generator) > 1 && MultiPrecisionMath.compareMagnitude(params.generator, pMinusOne) < 0) {
               int qLength;
               if ((qLength = MultiPrecisionMath.bitLength(params.order)) != 255 && qLength != 256) {
                  throw new IllegalArgumentException("condition 2^254 < q < 2^256 is not met");
               } else if (!MultiPrecisionMath.isProbablePrime(params.order)) {
                  throw new IllegalArgumentException("parameter q is not prime");
               } else {
                  int[] pReduced = new int[32];
                  // p - 1 is right-aligned into a 64-word buffer because the dividend passed to
                  // divideWords is 64 words wide, here and in GostSigner; the quotient is dropped
                  // through null and the remainder goes into pReduced.
                  int[] pExtended = new int[64];
                  Asn1Codec.copyRightAligned(pMinusOne, pExtended);
                  pCtx.divideWords(pExtended, params.order, null, pReduced);
                  // The remainder must equal pCtx.getZeroVec(). Any other value is reported as q
                  // not dividing p - 1.
                  if (!MultiPrecisionMath.equals(pReduced, pCtx.getZeroVec())) {
                     throw new IllegalArgumentException("parameter q doesn't divide p - 1");
                  } else {
                     int[] pPow = new int[32];
                     // pPow receives a raised to q modulo p, computed through pField.
                     pField.modPow(params.generator, params.order, pPow);
                     if (!MultiPrecisionMath.equals(pPow, pCtx.getOneVec())) {
                        throw new IllegalArgumentException("condition a^q (mod p) = 1 is not met");
                     } else {
                        // Only a set that passed every check is added; later calls with equal
                        // values get it back from the cache.
                        instanceCache.put(candidate, candidate);
                        return candidate;
                     }
                  }
               }
            } else {
               throw new IllegalArgumentException("condition 1 < a < p - 1 is not met");
            }
         }
      } else {
         return (CurveOrder)instance;
      }
   }

   /**
    * The byte length is four times Asn1Codec.significantIntCount of the prime.
    */
   public final byte[] getPrimeBytes() {
      // For example, a prime with 16 significant words yields 64 bytes, and one with 32 yields
      // 128.
      int pLength = Asn1Codec.significantIntCount(this.prime);
      return Asn1Codec.intsToBytes(this.prime, 4 * pLength);
   }

   public final byte[] getOrderBytes() {
      // Always 32 bytes, matching the exact size the byte constructor demands of q.
      return Asn1Codec.intsToBytes(this.order, 32);
   }

   public final byte[] getGeneratorBytes() {
      // Uses the word count of p, not of a, so getGeneratorBytes and getPrimeBytes return arrays
      // of equal length.
      int pLength = Asn1Codec.significantIntCount(this.prime);
      return Asn1Codec.intsToBytes(this.generator, 4 * pLength);
   }

   /**
    * Returns the stored array itself; instances are shared through the cache, so callers such as
    * GostSigner and the key classes must treat these arrays as read-only.
    */
   final int[] getPrimeWords() {
      return this.prime;
   }

   final int[] getOrderWords() {
      return this.order;
   }

   final int[] getGeneratorWords() {
      return this.generator;
   }

   final synchronized int[][] getPrecomputed() {
      return null;
   }

   /**
    * Compares p, then q, then a, stopping at the first mismatch; a null argument fails the
    * instanceof test, which GostSigner.init relies on the first time it runs.
    */
   @Override
   public final boolean equals(final Object another) {
      if (this == another) {
         return true;
      } else if (!(another instanceof CurveOrder)) {
         return false;
      } else {
         CurveOrder his = (CurveOrder)another;
         if (!MultiPrecisionMath.equals(this.prime, his.prime)) {
            return false;
         } else if (!MultiPrecisionMath.equals(this.order, his.order)) {
            return false;
         } else {
            return MultiPrecisionMath.equals(this.generator, his.generator);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Combines the hashes of the same three arrays that equals compares, in the same order,
      // using factor 31.
      int result = MultiPrecisionMath.hashCode(this.prime);
      result = result * 31 + MultiPrecisionMath.hashCode(this.order);
      result = result * 31 + MultiPrecisionMath.hashCode(this.generator);
      return result;
   }
}
