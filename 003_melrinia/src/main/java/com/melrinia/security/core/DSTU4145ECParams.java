/*
 * Holds parameter sets for elliptic curves over GF(2^m), each pairing a BinaryFieldCurveParams
 * with a base point and that point's byte encodings, and hands out one shared instance per equal
 * set. Fifteen numbered slots of built-in constants are declared, most with two base points, and
 * the static block files thirty instances in a Hashtable keyed by curve. Each getParams factory
 * builds a candidate from caller bytes, validates the curve only if the table lacks it, and parses
 * the base point. canonicalParams then returns an equal registered instance, or validates the
 * point and registers the candidate. Accessors export fields as ceil(m/8)-byte arrays, and the opt
 * methods attach window precomputations to the shared base point.
 */
package com.melrinia.security.core;

import java.util.Hashtable;
import java.util.Vector;

public final class DSTU4145ECParams {
    /**
     * Slots 1 to 10 use the constructor taking the field polynomial's exponents highest first
     * (163, 7, 6, 3, 0 here), the coefficient A, the coefficient words and the group order as int
     * words. The leading exponent sets every exported length: (163 + 7) >>> 3 = 21 bytes.
     */
    private static final BinaryFieldCurveParams CURVE_1 = new BinaryFieldCurveParams(new int[]{163, 7, 6, 3, 0}, 1, new long[]{25759385670L, 3039305367783998354L, 6801431705480944929L}, new int[]{4, 0, 0, 179905, 736241197, 968683853});
    /**
     * BASE_POINT_1 and STD_BASE_POINT_1 are two different points on CURVE_1, stored as X and Y
     * word arrays as long as the curve's coefficient words; each becomes its own registered
     * instance.
     */
    private static final AffinePoint BASE_POINT_1 = new AffinePoint(new long[]{30828560275L, -6252471286329572945L, -111314159704734688L}, new long[]{575315001L, 5153573279446441311L, 5384072195163291035L});
    private static final AffinePoint STD_BASE_POINT_1 = new AffinePoint(new long[]{12397862749L, -2932712505693953166L, 3015996283523965886L}, new long[]{15073214602L, -8335644244332717616L, 4607428764749361722L});
    /**
     * The third argument is null for slots 1 to 10, so encodedX and encodedY are derived from the
     * base point itself.
     */
    public static final DSTU4145ECParams DEFAULT_STD_1 = new DSTU4145ECParams(CURVE_1, STD_BASE_POINT_1, null);
    public static final DSTU4145ECParams DEFAULT_1 = new DSTU4145ECParams(CURVE_1, BASE_POINT_1, null);
    private static final BinaryFieldCurveParams CURVE_2 = new BinaryFieldCurveParams(new int[]{167, 6, 0}, 1, new long[]{476268391203L, 581375153209969161L, 3526780515086663084L}, new int[]{63, -1, -1, -20178, -1127753742, -1611173857});
    private static final AffinePoint BASE_POINT_2 = new AffinePoint(new long[]{7523676952L, 1752969445768858635L, -1772594148711036693L}, new long[]{453603315472L, 1525851118544520018L, -8219602391391431060L});
    private static final AffinePoint STD_BASE_POINT_2 = new AffinePoint(new long[]{524512809848L, 7667406025247492669L, 3509045187187952980L}, new long[]{409262040696L, 2021771778737657561L, -8154833770284476136L});
    public static final DSTU4145ECParams DEFAULT_STD_2 = new DSTU4145ECParams(CURVE_2, STD_BASE_POINT_2, null);
    public static final DSTU4145ECParams DEFAULT_2 = new DSTU4145ECParams(CURVE_2, BASE_POINT_2, null);
    /**
     * CURVE_3 passes 0 for the coefficient A, as CURVE_7 does, where the other polynomial-basis
     * slots pass 1; getA returns it unchanged.
     */
    private static final BinaryFieldCurveParams CURVE_3 = new BinaryFieldCurveParams(new int[]{173, 10, 2, 1, 0}, 0, new long[]{18165409514649L, -2652688973583448773L, -4960838772926957607L}, new int[]{2048, 0, 0, 1612622, 1734372920, 633022513});
    private static final AffinePoint BASE_POINT_3 = new AffinePoint(new long[]{7435025588362L, -8454918793609104977L, 7758116407448570824L}, new long[]{7586171245375L, -1212000065851086614L, -8079133565273891640L});
    private static final AffinePoint STD_BASE_POINT_3 = new AffinePoint(new long[]{5309022182348L, 7975294692401229741L, 6231453021204875722L}, new long[]{18370057545801L, -5605636427786091893L, -576640948178939487L});
    public static final DSTU4145ECParams DEFAULT_STD_3 = new DSTU4145ECParams(CURVE_3, STD_BASE_POINT_3, null);
    public static final DSTU4145ECParams DEFAULT_3 = new DSTU4145ECParams(CURVE_3, BASE_POINT_3, null);
    private static final BinaryFieldCurveParams CURVE_4 = new BinaryFieldCurveParams(new int[]{179, 4, 2, 1, 0}, 1, new long[]{1309383147726403L, 8011772745012691427L, 3243744318170511120L}, new int[]{262143, -1, -1, -4619882, 70647386, -1237174545});
    private static final AffinePoint BASE_POINT_4 = new AffinePoint(new long[]{758717990850524L, -4243295705922133221L, -927135247279043711L}, new long[]{1178362820198616L, 3250430202400681434L, 3726985072667246381L});
    private static final AffinePoint STD_BASE_POINT_4 = new AffinePoint(new long[]{1893389059573323L, 3157706983751582107L, -6226993501537796861L}, new long[]{668211921388252L, -1439374516814706774L, -69391783421003106L});
    public static final DSTU4145ECParams DEFAULT_STD_4 = new DSTU4145ECParams(CURVE_4, STD_BASE_POINT_4, null);
    public static final DSTU4145ECParams DEFAULT_4 = new DSTU4145ECParams(CURVE_4, BASE_POINT_4, null);
    private static final BinaryFieldCurveParams CURVE_5 = new BinaryFieldCurveParams(new int[]{191, 9, 0}, 1, new long[]{8919500150063247044L, -3059898479858318849L, 2873375895962188803L}, new int[]{1073741824, 0, 0, 1772583370, -1042629529, -1997060273});
    private static final AffinePoint BASE_POINT_5 = new AffinePoint(new long[]{8160826777643712330L, 8724218851934910901L, -4396359349787987671L}, new long[]{3009563808046237207L, -1160362797140568326L, -7632530937924089638L});
    /**
     * Slot 5 has a single point, so DEFAULT_STD_5 and DEFAULT_5 share one AffinePoint object and
     * are equal under equals. A precomputation set through either is seen through both, and
     * canonicalParams, scanning newest first, returns DEFAULT_STD_5 for a matching request.
     */
    public static final DSTU4145ECParams DEFAULT_STD_5 = new DSTU4145ECParams(CURVE_5, BASE_POINT_5, null);
    public static final DSTU4145ECParams DEFAULT_5 = new DSTU4145ECParams(CURVE_5, BASE_POINT_5, null);
    private static final BinaryFieldCurveParams CURVE_6 = new BinaryFieldCurveParams(new int[]{233, 9, 4, 1, 0}, 1, new long[]{452912566421L, 7445915591711286434L, 2005596026949044739L, 2786201423598406956L}, new int[]{256, 0, 0, 0, 1304948, -416314775, 570629414, 63955159});
    private static final AffinePoint BASE_POINT_6 = new AffinePoint(new long[]{264924913652L, -2322681505689660446L, 5900192019285315862L, -5110986252971857284L}, new long[]{581885447049L, -8251395032409564860L, -1788662688025962911L, -1091157134779302659L});
    private static final AffinePoint STD_BASE_POINT_6 = new AffinePoint(new long[]{274033092278L, -3605065938739793061L, 4337377783954404135L, 2940854880402603670L}, new long[]{672845363859L, 5500266157265209979L, -4982847904431356595L, 3656372720593898805L});
    public static final DSTU4145ECParams DEFAULT_STD_6 = new DSTU4145ECParams(CURVE_6, STD_BASE_POINT_6, null);
    public static final DSTU4145ECParams DEFAULT_6 = new DSTU4145ECParams(CURVE_6, BASE_POINT_6, null);
    private static final BinaryFieldCurveParams CURVE_7 = new BinaryFieldCurveParams(new int[]{257, 12, 0}, 0, new long[]{1L, -3534036590213634690L, 1799532024991851412L, -30357785459009658L, 2278516206172618256L}, new int[]{0, 0, Integer.MIN_VALUE, 0, 0, 0, 1733894458, -243078777, -740198636, -1870838003});
    private static final AffinePoint BASE_POINT_7 = new AffinePoint(new long[]{0L, -1311470187853955981L, -1839655875665586691L, 3668058240778757893L, -5589039563345877244L}, new long[]{1L, -6139909388483018067L, 379931803445732198L, -5471570491003560658L, 7919429548838331066L});
    private static final AffinePoint STD_BASE_POINT_7 = new AffinePoint(new long[]{0L, 3038222346454211436L, 6182639692948471296L, 8846355865286002211L, 3794820196264447927L}, new long[]{1L, 470296444864353348L, -6931894314853191422L, -1837138160269259881L, -8399163889990232849L});
    public static final DSTU4145ECParams DEFAULT_STD_7 = new DSTU4145ECParams(CURVE_7, STD_BASE_POINT_7, null);
    public static final DSTU4145ECParams DEFAULT_7 = new DSTU4145ECParams(CURVE_7, BASE_POINT_7, null);
    private static final BinaryFieldCurveParams CURVE_8 = new BinaryFieldCurveParams(new int[]{307, 8, 4, 2, 0}, 1, new long[]{1006911995852390L, -5402829309042934295L, 5711293032152294114L, -2143426390206488432L, -4771280652764354373L}, new int[]{262143, -1, -1, -1, -1, -4163134, -209560153, 221843387, -1517759392, 1076017079});
    private static final AffinePoint BASE_POINT_8 = new AffinePoint(new long[]{932935682572204L, -5709635616022739520L, -2188049213076069766L, -2402647930690556071L, 4607902369394676606L}, new long[]{1755839754958344L, 3635922603701552614L, -8926246934734458166L, -4105165294016827317L, -1973733067087160919L});
    private static final AffinePoint STD_BASE_POINT_8 = new AffinePoint(new long[]{588163745094953L, 1874100631470248689L, -3356317119317648888L, 8801048690450065268L, 4346747891724989098L}, new long[]{1646176871698987L, 9200485277892910190L, 2911231712316318376L, -940446817885620290L, -8988996692778421600L});
    public static final DSTU4145ECParams DEFAULT_STD_8 = new DSTU4145ECParams(CURVE_8, STD_BASE_POINT_8, null);
    public static final DSTU4145ECParams DEFAULT_8 = new DSTU4145ECParams(CURVE_8, BASE_POINT_8, null);
    private static final BinaryFieldCurveParams CURVE_9 = new BinaryFieldCurveParams(new int[]{367, 21, 0}, 1, new long[]{74751939855024L, -5213211438008838811L, 4919995037179144868L, -6464059461366265126L, -5117991803294025305L, -7542047803949100746L}, new int[]{16384, 0, 0, 0, 0, 0, 10235915, 1973680770, 1327645327, -762517375, 575008580, 77278537});
    private static final AffinePoint BASE_POINT_9 = new AffinePoint(new long[]{48307928502557L, -8999195072944830792L, 7376691107974115073L, 2645404085393465202L, -1347969231203814252L, 1883317212583307067L}, new long[]{47082731665423L, 5119694571429024166L, -8922529422575393829L, 8760675007926925415L, -6946962281015851327L, 647631663117652990L});
    private static final AffinePoint STD_BASE_POINT_9 = new AffinePoint(new long[]{55295269000466L, -1113434015070628871L, 6996758144416119784L, 1891525752778692153L, -5332804131418497160L, -4662853762313635423L}, new long[]{1835452226372L, 8643989028859807687L, -470677127696930044L, 4200106612914177022L, 3783493128339407290L, 2235217143667571728L});
    public static final DSTU4145ECParams DEFAULT_STD_9 = new DSTU4145ECParams(CURVE_9, STD_BASE_POINT_9, null);
    public static final DSTU4145ECParams DEFAULT_9 = new DSTU4145ECParams(CURVE_9, BASE_POINT_9, null);
    private static final BinaryFieldCurveParams CURVE_10 = new BinaryFieldCurveParams(new int[]{431, 5, 3, 1, 0}, 1, new long[]{4183571369834L, 8110915231595380007L, -4253282160175950401L, -465884162651410722L, -7540935875217304725L, 1778409218715044145L, 1718866981999921907L}, new int[]{16383, -1, -1, -1, -1, -1, -1, -4574859, 1166018984, -1062787856, 797026954, 533442432, -653493611, 285541583});
    private static final AffinePoint BASE_POINT_10 = new AffinePoint(new long[]{20745903127946L, 8548332473486692657L, -8443372187705234668L, 4161218104511804899L, 1077648306179453912L, 2915753318692145326L, -8488678456152491673L}, new long[]{41925825616072L, 5472224357555516321L, -4291113112372200206L, -8372721531516316819L, -5015296172375921276L, -5627841541410185489L, 4821084490047359556L});
    private static final AffinePoint STD_BASE_POINT_10 = new AffinePoint(new long[]{29011337664897L, 3720373217683937934L, 271111015084948207L, 8284522725436709550L, 5314946769323469136L, 6342902427197841049L, -199491242609048195L}, new long[]{123926481027121L, -4470091190198944290L, 7418644050402387444L, -8240951855368488597L, -8279804519764625765L, 2207128465286149602L, 8230087390964755897L});
    public static final DSTU4145ECParams DEFAULT_STD_10 = new DSTU4145ECParams(CURVE_10, STD_BASE_POINT_10, null);
    public static final DSTU4145ECParams DEFAULT_10 = new DSTU4145ECParams(CURVE_10, BASE_POINT_10, null);
    /**
     * Slots 11 to 15 use the overload taking the degree m alone (173 here) plus a second word
     * array, matching the getParams overloads that take m. The order words repeat those of
     * CURVE_3, as slots 12 to 15 repeat those of slots 4, 5, 6 and 10.
     */
    private static final BinaryFieldCurveParams CURVE_11 = new BinaryFieldCurveParams(173, 0, new long[]{4662154728217L, -847908143163680960L, -2168935003778287417L}, new long[]{2125065680640L, -6435965125594972850L, 1438798152247354546L}, new int[]{2048, 0, 0, 1612622, 1734372920, 633022513});
    private static final AffinePoint BASE_POINT_11 = new AffinePoint(new long[]{804714930821L, -373706957287220676L, 349001696825350315L}, new long[]{25934776894350L, -8294631180604351902L, -3959631297186680211L});
    /**
     * COORD_POINT_11 is passed as the third constructor argument, so getPx, getPy and equals use
     * its coordinates while arithmetic uses BASE_POINT_11.
     */
    private static final AffinePoint COORD_POINT_11 = new AffinePoint(new long[]{32052890577958L, 5179614777339868680L, 8733219244801960095L}, new long[]{3445126743377L, -3490450019702257136L, -5602320302800452921L});
    private static final AffinePoint STD_BASE_POINT_11 = new AffinePoint(new long[]{33509242504179L, 2697008415233315808L, 8552741745172790464L}, new long[]{25422165527938L, 3409455587612048693L, 2738538656602977303L});
    private static final AffinePoint STD_COORD_POINT_11 = new AffinePoint(new long[]{11250860650560L, -8524677370900834025L, -3788017345366201770L}, new long[]{387685150239L, 4612611597655149684L, -1073647191812158712L});
    public static final DSTU4145ECParams DEFAULT_STD_11 = new DSTU4145ECParams(CURVE_11, STD_BASE_POINT_11, STD_COORD_POINT_11);
    public static final DSTU4145ECParams DEFAULT_11 = new DSTU4145ECParams(CURVE_11, BASE_POINT_11, COORD_POINT_11);
    private static final BinaryFieldCurveParams CURVE_12 = new BinaryFieldCurveParams(179, 1, new long[]{194965511326618L, -4008006912470354462L, 9133726709019652283L}, new long[]{272791071937994L, -5300918948997347521L, -8514371675399123126L}, new int[]{262143, -1, -1, -4619882, 70647386, -1237174545});
    private static final AffinePoint BASE_POINT_12 = new AffinePoint(new long[]{1249404621361137L, -1561751894980853952L, 549088104053494505L}, new long[]{143929457520698L, 6132096414049288573L, 3495083450099751507L});
    private static final AffinePoint COORD_POINT_12 = new AffinePoint(new long[]{980443186154724L, -7169717839296404293L, -5509782622045514080L}, new long[]{1047866338056319L, -4184335209736990000L, -8007862088984343787L});
    /**
     * Slots 12, 13 and 15 give their STD instance its own curve object, with different coefficient
     * words but the same order, so the static block files DEFAULT_STD_12 under STD_CURVE_12 rather
     * than under CURVE_12.
     */
    private static final BinaryFieldCurveParams STD_CURVE_12 = new BinaryFieldCurveParams(179, 1, new long[]{453680554825776L, -9109704910930000569L, -4021944904559965237L}, new long[]{1346497346613987L, 3247611880815747543L, 637760639757108960L}, new int[]{262143, -1, -1, -4619882, 70647386, -1237174545});
    private static final AffinePoint STD_BASE_POINT_12 = new AffinePoint(new long[]{2151601579228969L, -8267634314937738877L, -6134293612916872647L}, new long[]{801253024609098L, 5199792831360558949L, -123027592338801427L});
    private static final AffinePoint STD_COORD_POINT_12 = new AffinePoint(new long[]{315839314547728L, 5147994671223643076L, -6031764368577042759L}, new long[]{785459512133146L, -8781615669014326837L, 2769194912717482812L});
    public static final DSTU4145ECParams DEFAULT_STD_12 = new DSTU4145ECParams(STD_CURVE_12, STD_BASE_POINT_12, STD_COORD_POINT_12);
    public static final DSTU4145ECParams DEFAULT_12 = new DSTU4145ECParams(CURVE_12, BASE_POINT_12, COORD_POINT_12);
    private static final BinaryFieldCurveParams CURVE_13 = new BinaryFieldCurveParams(191, 1, new long[]{703562434956978037L, 4181568864200136685L, -2942312864977678468L}, new long[]{6812936873063696629L, -5982784165646633813L, -5934897711998410581L}, new int[]{1073741824, 0, 0, 1772583370, -1042629529, -1997060273});
    private static final AffinePoint BASE_POINT_13 = new AffinePoint(new long[]{536849980781516782L, -821235531430889300L, 8359519367411935273L}, new long[]{7160601654226225192L, 6557464499276266343L, 7995552368692453866L});
    private static final AffinePoint COORD_POINT_13 = new AffinePoint(new long[]{2332226347509772096L, -6497968234348187218L, -8630953319167827160L}, new long[]{3168500988432211665L, 3154413269598351852L, 1249349618337288522L});
    private static final BinaryFieldCurveParams STD_CURVE_13 = new BinaryFieldCurveParams(191, 1, new long[]{1407124869913956074L, 8363137728400273371L, -5884625729955356936L}, new long[]{4210306193157503695L, -1364921327913303534L, -835220795607798943L}, new int[]{1073741824, 0, 0, 1772583370, -1042629529, -1997060273});
    private static final AffinePoint STD_BASE_POINT_13 = new AffinePoint(new long[]{2786426455214437072L, -8808024102873253400L, 5430348815391207127L}, new long[]{3368018561719442532L, -8565393709019577652L, 6692639060536475267L});
    private static final AffinePoint STD_COORD_POINT_13 = new AffinePoint(new long[]{8167806599874462892L, 5394823835879389519L, 3094635669991818707L}, new long[]{6333289593158639646L, -7564393531001995107L, 3599815920823969470L});
    public static final DSTU4145ECParams DEFAULT_STD_13 = new DSTU4145ECParams(STD_CURVE_13, STD_BASE_POINT_13, STD_COORD_POINT_13);
    public static final DSTU4145ECParams DEFAULT_13 = new DSTU4145ECParams(CURVE_13, BASE_POINT_13, COORD_POINT_13);
    private static final BinaryFieldCurveParams CURVE_14 = new BinaryFieldCurveParams(233, 1, new long[]{553935476010L, 8082964860140528832L, 1796555110089123059L, -6916437667101042034L}, new long[]{1805274951062L, -51108663090019652L, -6580205870198626530L, 8292391541916039334L}, new int[]{256, 0, 0, 0, 1304948, -416314775, 570629414, 63955159});
    private static final AffinePoint BASE_POINT_14 = new AffinePoint(new long[]{1845349551561L, -4873621790389368865L, -2445982887412005491L, 8722632819544405998L}, new long[]{1877556379216L, -5004673593013693024L, 2523351668532648615L, -1815067000762096945L});
    private static final AffinePoint COORD_POINT_14 = new AffinePoint(new long[]{920788345152L, -3939315374592451854L, -5054061844035656789L, -8740432805273515369L}, new long[]{1226881755623L, 6262833331791366741L, -7308369275359788321L, -4833780698932637717L});
    private static final AffinePoint STD_BASE_POINT_14 = new AffinePoint(new long[]{2171227369008L, 867269413550830913L, -3648297534105600521L, 5579328635887703380L}, new long[]{807971314437L, 4708376314533615345L, 7143934032251699495L, -940081227180834245L});
    private static final AffinePoint STD_COORD_POINT_14 = new AffinePoint(new long[]{689379707599L, 477131825960081138L, 2130443647822944146L, -3028854452966026501L}, new long[]{1776742968051L, 2797644645241296191L, 7082512757083121569L, -4395248620806092155L});
    public static final DSTU4145ECParams DEFAULT_STD_14 = new DSTU4145ECParams(CURVE_14, STD_BASE_POINT_14, STD_COORD_POINT_14);
    public static final DSTU4145ECParams DEFAULT_14 = new DSTU4145ECParams(CURVE_14, BASE_POINT_14, COORD_POINT_14);
    private static final BinaryFieldCurveParams CURVE_15 = new BinaryFieldCurveParams(431, 1, new long[]{28008820784732L, -235283292243625747L, 978529442763381481L, 9100198833829690786L, 252207315350285149L, 7584550171307679631L, -3889975028237034633L}, new long[]{89888065617888L, 7823341052057364900L, 3580025197933209347L, 5415278312132476291L, -5368746264062219042L, -3286864284389718938L, 5962225172782082127L}, new int[]{16383, -1, -1, -1, -1, -1, -1, -4574859, 1166018984, -1062787856, 797026954, 533442432, -653493611, 285541583});
    private static final AffinePoint BASE_POINT_15 = new AffinePoint(new long[]{126241225303787L, -765524493543802367L, 6542714438852421330L, 8298002775257508768L, 662325208743273940L, 9046209792501870469L, 8867351730317476775L}, new long[]{35084365588092L, 2518808264870374516L, -3557027669384964740L, -1360846969600241672L, 8781867943771560120L, 3212110458701649551L, -794695485477842302L});
    private static final AffinePoint COORD_POINT_15 = new AffinePoint(new long[]{75345787905210L, 120111690891288549L, -2060541132141847866L, -1268161517300304991L, 7842645442550456945L, -5776446861450369194L, -180974457105968465L}, new long[]{96150130619998L, 6401231215411185250L, 4235400516519716712L, -753281849488054705L, -2835512234462169633L, 8068708148313121588L, -4243541827132738455L});
    private static final BinaryFieldCurveParams STD_CURVE_15 = new BinaryFieldCurveParams(431, 1, new long[]{92339564950592L, 8070634091209124781L, 2897932523621577209L, 4648007612381753062L, 6797044610431397638L, -4186079368562121445L, -3026547563556793703L}, new long[]{89325793467220L, 4962020573602612001L, 7861349346540921579L, 7002510885962937315L, 9085991639626645842L, -5825735570324950385L, -9130019144537846443L}, new int[]{16383, -1, -1, -1, -1, -1, -1, -4574859, 1166018984, -1062787856, 797026954, 533442432, -653493611, 285541583});
    private static final AffinePoint STD_BASE_POINT_15 = new AffinePoint(new long[]{115309691980509L, 2004989287802568698L, 3146366219732454765L, 4207000138459032926L, -30031254386553457L, -251885446462662311L, -5947920941928823467L}, new long[]{65074835530028L, -6648368467238498956L, 6450847415975530958L, 7125303489850594614L, 2451792278945074984L, 1466653420045072030L, 8031815752603019152L});
    private static final AffinePoint STD_COORD_POINT_15 = new AffinePoint(new long[]{35322216643799L, -4097126142065161537L, -3116101365131355811L, 5646537940858951147L, -5367936496650633075L, 4531713582432794067L, 652405920895786662L}, new long[]{27357715870350L, -1186100796574798505L, -4085706834707372542L, -7728170562911043440L, 4198244535946979549L, 9160727703370731930L, 308927514331360685L});
    public static final DSTU4145ECParams DEFAULT_STD_15 = new DSTU4145ECParams(STD_CURVE_15, STD_BASE_POINT_15, STD_COORD_POINT_15);
    public static final DSTU4145ECParams DEFAULT_15 = new DSTU4145ECParams(CURVE_15, BASE_POINT_15, COORD_POINT_15);
    /**
     * Also the registry key under which this instance is filed; set only by the private
     * constructors.
     */
    private BinaryFieldCurveParams curve;
    /**
     * Point used in arithmetic, and the owner of the precomputation table, so every holder of this
     * canonical instance shares that table.
     */
    private AffinePoint basePoint;
    /**
     * encodedX and encodedY are what getPx, getPy, getPc, validateBasePoint and equals read, so
     * two instances with the same curve and the same encodings count as the same parameters.
     */
    private byte[] encodedX = null;
    private byte[] encodedY = null;
    /**
     * Filled lazily by getPc under the instance lock and never cleared afterwards.
     */
    private byte[] compressedEncoding = null;
    /**
     * Maps each curve to a Vector of its registered instances in registration order. It must stay
     * above the static block, because static initializers run in textual order and registering
     * earlier would find it null.
     */
    private static Hashtable paramsByCurve = new Hashtable();

    static {
        // Every curve gets its plain instance first and its STD instance later, so
        // canonicalParams, which scans each list from the end, meets the STD entry first.
        // Built-ins are stored without running validateBasePoint.
        registerParams(CURVE_1, DEFAULT_1);
        registerParams(CURVE_2, DEFAULT_2);
        registerParams(CURVE_3, DEFAULT_3);
        registerParams(CURVE_4, DEFAULT_4);
        registerParams(CURVE_5, DEFAULT_5);
        registerParams(CURVE_6, DEFAULT_6);
        registerParams(CURVE_7, DEFAULT_7);
        registerParams(CURVE_8, DEFAULT_8);
        registerParams(CURVE_9, DEFAULT_9);
        registerParams(CURVE_10, DEFAULT_10);
        registerParams(CURVE_11, DEFAULT_11);
        registerParams(CURVE_12, DEFAULT_12);
        registerParams(CURVE_13, DEFAULT_13);
        registerParams(CURVE_14, DEFAULT_14);
        registerParams(CURVE_15, DEFAULT_15);
        registerParams(CURVE_1, DEFAULT_STD_1);
        registerParams(CURVE_2, DEFAULT_STD_2);
        registerParams(CURVE_3, DEFAULT_STD_3);
        registerParams(CURVE_4, DEFAULT_STD_4);
        registerParams(CURVE_5, DEFAULT_STD_5);
        registerParams(CURVE_6, DEFAULT_STD_6);
        registerParams(CURVE_7, DEFAULT_STD_7);
        registerParams(CURVE_8, DEFAULT_STD_8);
        registerParams(CURVE_9, DEFAULT_STD_9);
        registerParams(CURVE_10, DEFAULT_STD_10);
        registerParams(CURVE_11, DEFAULT_STD_11);
        registerParams(STD_CURVE_12, DEFAULT_STD_12);
        registerParams(STD_CURVE_13, DEFAULT_STD_13);
        registerParams(CURVE_14, DEFAULT_STD_14);
        registerParams(STD_CURVE_15, DEFAULT_STD_15);
    }

    /**
     * Creates the per-curve list on first use and otherwise appends, without filtering duplicates.
     * Finding a list depends on BinaryFieldCurveParams equality and hashing, since getParams
     * rebuilds each curve as a new object from bytes.
     */
    private static void registerParams(BinaryFieldCurveParams curve, DSTU4145ECParams params) {
        Vector list;
        if ((list = (Vector)paramsByCurve.get(curve)) == null) {
            Vector created = new Vector();
            created.addElement(params);
            paramsByCurve.put(curve, created);
        } else {
            list.addElement(params);
        }
    }

    /**
     * Returns the registered instance equal to params when one exists, so equal requests share one
     * object and its precomputation. Otherwise params is validated and registered, and
     * validateBasePoint throws IllegalArgumentException before registration if the point fails.
     */
    private static DSTU4145ECParams canonicalParams(DSTU4145ECParams params) {
        Vector list;
        if ((list = (Vector)paramsByCurve.get(params.curve)) == null) {
            params.validateBasePoint();
            registerParams(params.curve, params);
            return params;
        } else {
            int i;
            for(i = list.size() - 1; i >= 0; --i) {
                DSTU4145ECParams existing;
                if (params.equals(existing = (DSTU4145ECParams)list.elementAt(i))) {
                    return existing;
                }
            }

            // Reached only when no instance on a known curve matches; together with the
            // first-curve path, these are the only places a point is validated, so a request equal
            // to a registered instance skips the check.
            params.validateBasePoint();
            list.addElement(params);
            return params;
        }
    }

    /**
     * Leaves the base point unset; each getParams caller fills it through setBasePointXY or
     * setCompressedBasePoint before canonicalParams reads encodedX and encodedY.
     */
    private DSTU4145ECParams(BinaryFieldCurveParams curve) {
        this.curve = curve;
    }

    private void setBasePointXY(byte[] x, byte[] y) {
        // The byte check comes first so that bytesToLongs fits the input into fieldWords words,
        // e.g. at most 24 bytes for three words. The bit-length test below is exact: with m = 163
        // only values below 2^163 pass.
        if (Utils.byteLength(x) > 8 * this.curve.fieldWords) {
            throw new IllegalArgumentException("base point X-coordinate is not an element of GF(2^m)");
        } else if (Utils.byteLength(y) > 8 * this.curve.fieldWords) {
            throw new IllegalArgumentException("base point Y-coordinate is not an element of GF(2^m)");
        } else {
            long[] ax = LongArrayUtil.bytesToLongs(x, this.curve.fieldWords);
            long[] ay = LongArrayUtil.bytesToLongs(y, this.curve.fieldWords);
            if (LongArrayUtil.bitLength(ax) > this.curve.fieldPolynomial[0]) {
                throw new IllegalArgumentException("base point X-coordinate is not an element of GF(2^m)");
            } else if (LongArrayUtil.bitLength(ay) > this.curve.fieldPolynomial[0]) {
                throw new IllegalArgumentException("base point Y-coordinate is not an element of GF(2^m)");
            } else {
                // For optimal-normal-basis curves the words are converted in place through the
                // curve's multiplyFast, so basePoint matches the internal representation while the
                // encodings keep the caller's bytes.
                if (this.isONB()) {
                    FieldArithmetic field = new FieldArithmetic(this.curve.fieldPolynomial);
                    this.toOptimalBasis(field, ax);
                    this.toOptimalBasis(field, ay);
                }

                this.basePoint = new AffinePoint(ax, ay);
                // Stores x and y as given, justified to ceil(m/8) bytes, e.g. (163 + 7) >>> 3 =
                // 21.
                this.encodedX = Utils.justifyArray(x, this.curve.fieldPolynomial[0] + 7 >>> 3);
                this.encodedY = Utils.justifyArray(y, this.curve.fieldPolynomial[0] + 7 >>> 3);
            }
        }
    }

    private void setCompressedBasePoint(byte[] compressed) {
        try {
            // Decoding goes through DSTU4145PublicKey with this partly built instance, which
            // already has its curve but no base point. Any IllegalArgumentException from decoding
            // is replaced by one with a fixed message.
            DSTU4145PublicKey key = new DSTU4145PublicKey(this, compressed);
            this.basePoint = key.getPoint();
            this.encodedX = Utils.justifyArray(key.getX(), this.curve.fieldPolynomial[0] + 7 >>> 3);
            this.encodedY = Utils.justifyArray(key.getY(), this.curve.fieldPolynomial[0] + 7 >>> 3);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("compressed base point is not an element of GF(2^m)");
        }
    }

    /**
     * Leaves curve, base point and encodings null.
     */
    public DSTU4145ECParams() {
    }

    private DSTU4145ECParams(BinaryFieldCurveParams curve, AffinePoint basePoint, AffinePoint stdPoint) {
        this.curve = curve;
        this.basePoint = basePoint;
        // With a null third point the encodings come from basePoint; otherwise they come from
        // stdPoint, so the point used in arithmetic and the exported bytes can be in different
        // representations.
        if (stdPoint == null) {
            this.encodedX = LongArrayUtil.longsToBytes(basePoint.getX(), curve.fieldPolynomial[0] + 7 >>> 3);
            this.encodedY = LongArrayUtil.longsToBytes(basePoint.getY(), curve.fieldPolynomial[0] + 7 >>> 3);
        } else {
            this.encodedX = LongArrayUtil.longsToBytes(stdPoint.getX(), curve.fieldPolynomial[0] + 7 >>> 3);
            this.encodedY = LongArrayUtil.longsToBytes(stdPoint.getY(), curve.fieldPolynomial[0] + 7 >>> 3);
        }

    }

    /**
     * Builds parameters from a field polynomial and explicit base point coordinates. The result
     * may be an existing shared instance, including a static constant, so any setOptLevel or
     * setOptData on it reaches all its holders. Bad input surfaces as IllegalArgumentException
     * from the setter or the validation.
     */
    public static DSTU4145ECParams getParams(int[] fp, int a, byte[] b, byte[] n, byte[] px, byte[] py) {
        BinaryFieldCurveParams tCurve = new BinaryFieldCurveParams(fp, a, b, n);
        // Only curves absent from the table are validated, so a request on a built-in curve skips
        // that cost; the point is still parsed, and it is checked unless an equal instance is
        // already registered.
        if (paramsByCurve.get(tCurve) == null) {
            BinaryFieldCurveParams.validate(tCurve);
        }

        DSTU4145ECParams params = new DSTU4145ECParams(tCurve);
        params.setBasePointXY(px, py);
        return canonicalParams(params);
    }

    /**
     * Same flow as the coordinate form, but the base point arrives in compressed form and is
     * decoded by setCompressedBasePoint.
     */
    public static DSTU4145ECParams getParams(int[] fp, int a, byte[] b, byte[] n, byte[] pc) {
        BinaryFieldCurveParams tCurve = new BinaryFieldCurveParams(fp, a, b, n);
        if (paramsByCurve.get(tCurve) == null) {
            BinaryFieldCurveParams.validate(tCurve);
        }

        DSTU4145ECParams params = new DSTU4145ECParams(tCurve);
        params.setCompressedBasePoint(pc);
        return canonicalParams(params);
    }

    /**
     * Same flow with the curve given by its degree m, the form that getM reports back.
     */
    public static DSTU4145ECParams getParams(int m, int a, byte[] b, byte[] n, byte[] px, byte[] py) {
        BinaryFieldCurveParams tCurve = new BinaryFieldCurveParams(m, a, b, n);
        if (paramsByCurve.get(tCurve) == null) {
            BinaryFieldCurveParams.validate(tCurve);
        }

        DSTU4145ECParams params = new DSTU4145ECParams(tCurve);
        params.setBasePointXY(px, py);
        return canonicalParams(params);
    }

    /**
     * Degree form combined with a compressed base point.
     */
    public static DSTU4145ECParams getParams(int m, int a, byte[] b, byte[] n, byte[] pc) {
        BinaryFieldCurveParams tCurve = new BinaryFieldCurveParams(m, a, b, n);
        if (paramsByCurve.get(tCurve) == null) {
            BinaryFieldCurveParams.validate(tCurve);
        }

        DSTU4145ECParams params;
        (params = new DSTU4145ECParams(tCurve)).setCompressedBasePoint(pc);
        return canonicalParams(params);
    }

    /**
     * The basis is decided by whether the curve carries exponents; getM and getF each work in only
     * one of the two cases, so exactly one of them succeeds for any instance.
     */
    public final boolean isONB() {
        return this.curve.exponents != null;
    }

    /**
     * Throws IllegalStateException for polynomial-basis parameters, whose field is reported by
     * getF.
     */
    public final int getM() {
        if (this.curve.exponents == null) {
            throw new IllegalStateException("parameters given in polynomial basis");
        } else {
            return this.curve.fieldPolynomial[0];
        }
    }

    /**
     * Returns a copy through Utils.copy, unlike getFieldPoly, which hands out the internal array.
     */
    public final int[] getF() {
        if (this.curve.exponents != null) {
            throw new IllegalStateException("parameters given in optimal normal basis");
        } else {
            return Utils.copy(this.curve.fieldPolynomial);
        }
    }

    public final int getA() {
        return this.curve.curveA;
    }

    /**
     * Coefficient bytes justified to ceil(m/8) bytes.
     */
    public final byte[] getB() {
        int len = this.curve.fieldPolynomial[0] + 7 >>> 3;
        return Utils.justifyArray(this.curve.curveB, len);
    }

    /**
     * Converts the order's int words to ceil(m/8) bytes, e.g. 21 bytes for m = 163.
     */
    public final byte[] getN() {
        int len = this.curve.fieldPolynomial[0] + 7 >>> 3;
        return Utils.toByteArray(this.curve.order, len);
    }

    /**
     * getPx and getPy justify the stored encodings again, so callers always get ceil(m/8) bytes.
     */
    public final byte[] getPx() {
        int len = this.curve.fieldPolynomial[0] + 7 >>> 3;
        return Utils.justifyArray(this.encodedX, len);
    }

    public final byte[] getPy() {
        int len = this.curve.fieldPolynomial[0] + 7 >>> 3;
        return Utils.justifyArray(this.encodedY, len);
    }

    /**
     * The lock makes the check and the assignment atomic, so the compressed form is built once
     * from encodedX and encodedY; later calls reuse it.
     */
    public final byte[] getPc() {
        synchronized(this) {
            if (this.compressedEncoding == null) {
                this.compressedEncoding = (new DSTU4145PublicKey(this, this.encodedX, this.encodedY)).getCompressed();
            }
        }

        int len = this.curve.fieldPolynomial[0] + 7 >>> 3;
        return Utils.justifyArray(this.compressedEncoding, len);
    }

    /**
     * Two values of the order's byte size: for a 163-bit order, (163 + 7) >>> 3 = 21, shifted left
     * once gives 42. Shifts bind after addition, so the sum is taken first.
     */
    public final int getSignatureLength() {
        return MultiPrecisionMath.bitLength(this.curve.order) + 7 >>> 3 << 1;
    }

    /**
     * A level whose width is 0 removes the table. Any other width builds a window table for that
     * width from the base point. The table sits on basePoint, which every holder of this instance
     * shares, and for slot 5 on both constants.
     */
    public final synchronized void setOptLevel(int newLevel) {
        int num;
        if ((num = Utils.getWidthByOptLevel(newLevel)) == 0) {
            this.basePoint.setPrecomputation(null);
        } else {
            BinaryCurveMultiplier multiplicator = new BinaryCurveMultiplier(this);
            AffinePoint[] precomp = multiplicator.precomputeWindows(this.basePoint, Utils.getWidthByOptLevel(newLevel));
            this.basePoint.setPrecomputation(precomp);
        }
    }

    /**
     * Null removes the table. A decoded table is accepted only if its entry at index 1 equals the
     * current base point, so a table made for another point is rejected.
     */
    public final synchronized void setOptData(byte[] newData) {
        if (newData == null) {
            this.basePoint.setPrecomputation(null);
        } else {
            BinaryCurveMultiplier multiplicator = new BinaryCurveMultiplier(this);
            AffinePoint[] precomp = multiplicator.decodePrecomputation(newData);
            if (!this.basePoint.equals(precomp[1])) {
                throw new IllegalArgumentException("precomputations are not for current base point");
            } else {
                this.basePoint.setPrecomputation(precomp);
            }
        }
    }

    /**
     * Encodes the current table in the form setOptData reads, or returns null when there is none.
     */
    public final synchronized byte[] getOptData() {
        AffinePoint[] precomp;
        if ((precomp = this.basePoint.getPrecomputation()) != null) {
            BinaryCurveMultiplier multiplicator = new BinaryCurveMultiplier(this);
            return multiplicator.encodePrecomputation(precomp);
        } else {
            return null;
        }
    }

    /**
     * getFieldPoly, getCurveWords and getOrder hand out internal arrays by reference, so writes
     * through them change the shared curve.
     */
    final int[] getFieldPoly() {
        return this.curve.fieldPolynomial;
    }

    /**
     * Returns the curve object's own basePoint words, not this instance's base point.
     */
    final long[] getCurveWords() {
        return this.curve.basePoint;
    }

    final int[] getOrder() {
        return this.curve.order;
    }

    final AffinePoint getBasePoint() {
        return this.basePoint;
    }

    /**
     * Computes floor((2^m + 1 + 2·floor(sqrt(2^m))) / n) in int words twice the field width. For
     * example, m = 4 and n = 5 give a = 16, q = 4, then 2·4 + 1 + 16 = 25 and 25 / 5 = 5.
     */
    public final int[] getCofactor() {
        int nw = this.curve.fieldWords << 1;
        MultiPrecisionMath mpm = new MultiPrecisionMath(nw);
        int[] q = new int[nw];
        int[] a = new int[nw];
        int[] z = new int[2 * nw];
        MultiPrecisionMath.shiftRight(mpm.getOneVec(), this.curve.fieldPolynomial[0], a);
        mpm.sqrt(a, q);
        // upper bound of the group order: 2 * sqrt + 1 + field size, then divided by n
        int carry = mpm.addInto(q, q, q);
        // Carries from the three additions are summed so that the overflow out of q is kept.
        carry += mpm.addInto(q, mpm.getOneVec(), q);
        carry += mpm.addInto(q, a, q);
        // The sum goes into the upper half of z with the carry in the word just above it, so the
        // division sees the full value; the upper half of the quotient is returned.
        System.arraycopy(q, 0, z, nw, nw);
        z[nw - 1] = carry;
        mpm.divideWords(z, this.curve.order, z, null);
        System.arraycopy(z, nw, q, 0, nw);
        return q;
    }

    /**
     * Rebuilds the point from the encodings so the range checks cover exactly what getPx and getPy
     * export. Curve membership is then tested on basePoint, and multiplying the rebuilt point by n
     * must give the identity. Each failure throws IllegalArgumentException.
     */
    private void validateBasePoint() {
        AffinePoint point = new AffinePoint(this.encodedX, this.encodedY, this.curve.fieldWords);
        long[] px = point.getX();
        long[] py = point.getY();
        int[] n = this.curve.order;
        int m = this.curve.fieldPolynomial[0];
        BinaryCurveMultiplier multiplicator = new BinaryCurveMultiplier(this);
        if (LongArrayUtil.bitLength(px) > m) {
            throw new IllegalArgumentException("base point X-coordinate is not an element of GF(2^m)");
        } else if (LongArrayUtil.bitLength(py) > m) {
            throw new IllegalArgumentException("base point Y-coordinate is not an element of GF(2^m)");
        } else {
            // Converts the rebuilt coordinates in place for optimal-normal-basis curves, as
            // setBasePointXY does for the caller's values.
            if (this.isONB()) {
                this.toOptimalBasis(multiplicator.getField(), px);
                this.toOptimalBasis(multiplicator.getField(), py);
            }

            if (!multiplicator.hasOrder(this.basePoint)) {
                throw new IllegalArgumentException("base point doesn't belong to the elliptic curve");
            } else {
                AffinePoint result = new AffinePoint(multiplicator.getField().newZeroWords(), multiplicator.getField().newZeroWords());
                // For example, a point of order 7 with n = 7 gives the identity and passes, while
                // a point of order 14 gives a non-identity point and is rejected.
                multiplicator.multiply(point, n, result);
                if (!result.equals(multiplicator.getIdentityPoint())) {
                    throw new IllegalArgumentException("base point order is not equals n");
                }
            }
        }
    }

    /**
     * Delegates in place to the curve's multiplyFast; fromOptimalBasis likewise delegates to
     * multiplyAlt.
     */
    final void toOptimalBasis(FieldArithmetic field, long[] num) {
        this.curve.multiplyFast(field, num);
    }

    final void fromOptimalBasis(FieldArithmetic field, long[] num) {
        this.curve.multiplyAlt(field, num);
    }

    /**
     * Compares the curve and the exported encodings, not basePoint. For slots 11 to 15 the
     * encodings come from the COORD points, and canonicalParams relies on exactly this test.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof DSTU4145ECParams)) {
            return false;
        } else {
            DSTU4145ECParams src;
            if (!(src = (DSTU4145ECParams)obj).curve.equals(this.curve)) {
                return false;
            } else if (!MultiPrecisionMath.equals(this.encodedX, src.encodedX)) {
                return false;
            } else {
                return MultiPrecisionMath.equals(this.encodedY, src.encodedY);
            }
        }
    }

    @Override
    public final int hashCode() {
        // Combines the curve hash with the base point's hash.
        return 31 * this.curve.hashCode() + this.basePoint.hashCode();
    }

    // Splits a big-endian word array into 9-bit digits, most significant digit first.
    static long[] toNineBitDigits(long[] words) {
        // One digit per started 9-bit group: 163 bits give (163 + 8) / 9 = 19 digits. Words are
        // read from the last, least significant one, and digits fill from the end of the result.
        int count = (LongArrayUtil.bitLength(words) + 8) / 9;
        long[] digits = new long[count];
        int shift = 0;
        int wordIndex = words.length;
        int digitIndex = count;
        while (--wordIndex >= 0) {
            // Whole digits are taken while shift < 56, so shift + 9 never passes 64. Starting at
            // bit 0 this takes shifts 0, 9, …, 54, seven digits covering bits 0 to 62.
            for (; shift < 56 && --digitIndex >= 0; shift += 9) {
                digits[digitIndex] = words[wordIndex] >> shift & 0x1ffL;
            }
            // After the loop shift lies between 56 and 64, and a digit straddles two words. For
            // shift 63: one bit comes from this word, shift becomes 8, the next word's low 8 bits
            // are moved up by one, and that word's loop starts at bit 8.
            if (--digitIndex >= 0) {
                if (shift != 64) {
                    // The unsigned shift matters here: with shift 63 a signed shift would copy the
                    // sign bit into all nine masked bits. At 64 the word is used up and nothing is
                    // taken.
                    digits[digitIndex] = words[wordIndex] >>> shift & 0x1ffL;
                }
                shift -= 55;
                if (wordIndex > 0) {
                    digits[digitIndex] |= words[wordIndex - 1] << 9 - shift & 0x1ffL;
                }
            }
        }
        return digits;
    }

    // Checks that the field polynomial is irreducible and that x generates the multiplicative group.
    static boolean isPrimitivePolynomial(FieldArithmetic field, int[] exponents) {
        // Packs the exponents into (m + 63) >>> 6 big-endian words. For m = 163 that is 3 words,
        // with x^163 at bit 35 of the first word and the constant term at bit 0 of the last.
        long[] poly = new long[exponents[0] + 63 >>> 6];
        for (int k = 0; k < exponents.length; k++) {
            poly[poly.length - 1 - (exponents[k] >>> 6)] |= 1L << (exponents[k] & 0x3f);
        }
        MultiPrecisionMath math = field.getMath();
        int words = field.getWordCount();
        long[] power = new long[words];
        long[] scratch = new long[words];
        int[] intWords = new int[2 * words];
        // The value 2 is the polynomial x, and power starts at x. The arrays x and one take half
        // the int-vector length of math as longs.
        power[power.length - 1] = 2L;
        long[] x = new long[math.getZeroVec().length / 2];
        long[] one = new long[math.getOneVec().length / 2];
        x[x.length - 1] = 2L;
        one[one.length - 1] = 1L;
        // gcd(x^(2^k) + x, f) must be 1 for every k up to m / 2
        for (int k = 1; k <= exponents[0] / 2; k++) {
            // Squaring makes power equal x^(2^k) at step k. x^(2^k) + x shares a factor with f
            // exactly when f has an irreducible factor of degree dividing k, so a gcd of 1 for
            // every k up to m/2 means f is irreducible.
            field.square(power, power);
            FieldArithmetic.add(power, x, scratch);
            field.gcd(poly, scratch, scratch, null, null);
            if (!LongArrayUtil.equals(scratch, one)) {
                return false;
            }
        }
        // Forms 2^m − 1, the order of the multiplicative group, by shifting one left m bits and
        // subtracting one; m = 3 gives 8 − 1 = 7.
        LongArrayUtil.shiftLeft(one, exponents[0], power);
        LongArrayUtil.toIntWords(power, intWords);
        math.subtractInto(intWords, math.getOneVec(), intWords);
        int[] groupOrder = new int[4 * words];
        Utils.copy(intWords, groupOrder);
        int[][] factors;
        // The divisors of 2^m − 1 used below come from a table indexed by degree; a degree without
        // an entry is rejected with IllegalArgumentException.
        if ((factors = FieldOrderFactors.forDegree(exponents[0])) == null) {
            throw new IllegalArgumentException("field order is not acceptable");
        }
        int[] exponent = new int[4 * words];
        // For each listed factor p, x^((2^m − 1)/p) is computed by left-to-right
        // square-and-multiply over the exponent's bits; a result of 1 means x does not generate
        // the group. For example, x^4 + x^3 + x^2 + x + 1 has x^5 = 1, and p = 3 gives exponent 5,
        // so it fails.
        for (int k = 0; k < factors.length; k++) {
            Utils.copy(factors[k], intWords);
            math.divideWords(groupOrder, intWords, exponent, null);
            LongArrayUtil.copyInto(one, scratch);
            for (int bit = MultiPrecisionMath.bitLength(exponent) - 1; bit >= 0; bit--) {
                field.square(scratch, scratch);
                if (MultiPrecisionMath.testBit(exponent, bit) == 1) {
                    field.multiply(scratch, x, scratch);
                }
            }
            if (LongArrayUtil.equals(scratch, one)) {
                return false;
            }
        }
        return true;
    }

    // Checks that no power k < 32 of the field size is congruent to 1 modulo the order.
    static boolean passesMovCondition(MultiPrecisionMath math, int[] order, int m) {
        // power starts at 1 and base becomes 2^m reduced modulo the order, so pass k holds (2^m)^k
        // mod n. For example, n = 7 and m = 3 give base 8 mod 7 = 1, and pass 1 already yields 1,
        // so the check fails.
        int length = order.length;
        int[] power = new int[length];
        int[] base = new int[length];
        int[] product = new int[2 * length];
        Utils.copy(math.getOneVec(), power);
        MultiPrecisionMath.shiftRight(math.getOneVec(), m, base);
        Utils.copy(base, product);
        // With a null quotient, divideWords writes only the remainder, here into base. product is
        // double width so it can also hold each full product before reduction.
        math.divideWords(product, order, null, base);
        for (int k = 1; k < 32; k++) {
            math.multiplyWords(power, base, product);
            math.divideWords(product, order, null, power);
            if (MultiPrecisionMath.equals(power, math.getOneVec())) {
                return false;
            }
        }
        return true;
    }
}
