/*
 * Models an entry of a hierarchical address classifier whose numeric code packs five levels: two
 * digits for the top level, three for each of the next three, and four for the last, so the size
 * of a code tells its level. Static helpers classify a code against LIMITS, convert between the
 * compact number and a zero-padded string, derive the parent code and compute the child code range
 * at a chosen level. The instance methods call these helpers with this.code.
 */
package com.melrinia.sinker.core;

public class CladdrObject extends JeevesOrm{

    public static final int REGION         = 0x10;
    public static final int DISTRICT       = 0x08;
    public static final int CITY           = 0x04;
    public static final int SETTLEMENT     = 0x02;
    public static final int STREET         = 0x01;
    public static final int UNKNOWN        = 0x00;

    /**
     * Ordered from the top level down and parallel to LIMITS, so one index gives both a level's
     * flag and its code bound; getChildsRange relies on this descending order.
     */
    public static final int [] TYPES = {REGION,DISTRICT,CITY,SETTLEMENT,STREET};

    public long code;
    public int type;
    public  String name;
    public String index;
    public byte childs;

    private String abbrev;

    /**
     * Inclusive upper bound of a code at each level: a code up to 100 is a REGION, up to 10^5 a
     * DISTRICT, and so on. A code above 10^15 runs past the end of LIMITS.
     */
    private final static long REGION_LIMIT     = 100L;
    private final static long DISTRICT_LIMIT   = 100000L;
    private final static long CITY_LIMIT       = 100000000L;
    private final static long SETTLEMENT_LIMIT = 100000000000L;
    private final static long STREET_LIMIT     = 1000000000000000L;

    private final static long [] LIMITS = {REGION_LIMIT,DISTRICT_LIMIT,CITY_LIMIT,SETTLEMENT_LIMIT,STREET_LIMIT};

    private final static String MASK = "00000000000";

    protected CladdrObject() {
    }

    protected CladdrObject(long code, int type, String name, String index, byte childs) {
        this.code = code;
        this.type = type;
        this.name = name;
        this.index = index;
        this.childs = childs;
    }

    public long getCode() {
        return code;
    }

    public long getParentCode(){
         return getParentCode(this.code);
    }

    public int getCategory(){
         return getCategory(this.code);
    }

    public String getCodeCanonic() {
         return getCodeCanonic(this.code);
    }

    public int getType() {
         return type;
    }

    public String getName() {
         return name;
    }

    public String getIndex() {
         return index;
    }

    public byte getChilds() {
         return childs;
    }

    public String getAbbrev() {
         return abbrev;
    }

    public void setAbbrev(String abbrev) {
         this.abbrev = abbrev;
    }

    public ChildsRange getChildsRange(int category){
         return getChildsRange(this.code, category);
    }

    public String toString(){
         return new StringBuilder("code=").append(getCodeCanonic())
                      .append(", name=").append(name)
                      .append(", type=").append(type)
                      .append(", index=").append(index)
                      .append(", childs=").append(childs)
                      .toString();

    }

    /**
     * Pads the compact code to its fixed width. For example, district code 7123 gets mask 10^4, a
     * leading zero because 7123 < 10^4, and six trailing zeros, giving 07123000000.
     */
    public static String getCodeCanonic(long code){
     int pos = 0;
     while(code > LIMITS[pos]) pos++;
     return convert(code, LIMITS[pos]/10);
    }

    private static String convert(long option, long mask){
    if(option == 0L) return "";
        StringBuffer content = new StringBuffer((option < mask) ? "0" : "");
        content.append(Long.toString(option));
        // Street codes keep their 15 digits with no right padding; every other level is
        // right-padded with zeros to 11 characters.
        if(mask != STREET_LIMIT/10){
        content.append(MASK.substring(0, 11-content.length()));
        }
     return content.toString();
	}

    /**
     * Reverses getCodeCanonic. Null or blank text gives 0, and non-numeric text makes
     * Long.parseLong throw. Trailing all-zero groups are stripped, so 07123000000 becomes 7123
     * after 000 is removed twice.
     */
    public static long digit(String code){
            long result = (code != null && (code.trim().length() != 0)) ?  Long.parseLong(code.trim()) : 0;
             if(result != 0L){
                  int category = getCategory(result);
                  if(category == STREET){
                      // A street code with a nonzero four-digit last group is already compact;
                      // otherwise those four zero digits are dropped before the three-digit groups
                      // are stripped.
                      if(result%10000 != 0) return result;
    			      result /= 10000;
                  }
                  while (result%1000 == 0) result /= 1000;
    		    }
      return result;
    }

 	public static int getCategory(long code) {
    	int pos = 0;
    	while(code > LIMITS[pos]) pos++;
    	return TYPES[pos];
    }

    /**
     * Drops the code's own last group, then any all-zero groups above it, so empty levels are
     * skipped. For example, settlement 7123000001 gives 7123000 and then district 7123.
     */
    public static long getParentCode(long code){
         int type = getCategory(code);
         if(type == REGION){
              return 0;
         }
         long result = code / ((type == STREET) ? 10000 : 1000);
         while(result%1000 == 0) result /= 1000;
    return result;
    }

    public static ChildsRange getChildsRange(long code, int category){
        int type = getCategory(code);
        return getChildsRange(code, type, category);
    }

    /**
     * Shifts the code left by one group per level between code_type and category: three digits per
     * step, four for the street step. For example, district 7123 with category CITY gives minimum
     * 7123000 and maximum 7123999.
     */
    public static ChildsRange getChildsRange(long code, int code_type, int category){

    int pos  = 0;
        while(pos < TYPES.length && TYPES[pos] > code_type) pos++;
        long multy = 1L;
    code = code*multy;
    while(pos < TYPES.length && TYPES[pos] > category){
        pos++;
         multy = (pos == (TYPES.length-1)) ? 10000L : 1000L;
         code = code*multy;
    }
    return new ChildsRange(code);
    }

    public static class ChildsRange{

        private long minValue;

        ChildsRange(long minValue) {
            this.minValue = minValue;
        }

        public long getMinValue() {
            return minValue;
        }

        /**
         * Minimums above 10^11 are street-level codes, whose last group has four digits, so their
         * range spans 10000 values instead of 1000.
         */
        public long getMaxValue() {
            return (minValue > 100000000000L) ? minValue + 9999 : minValue + 999;
        }
    }
}
