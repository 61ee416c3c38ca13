/*
 * Models one entry of a hierarchical address classifier whose numeric code alone shows its level:
 * region, district, city, settlement or street. The static helpers get everything from the code,
 * comparing it against the LIMITS thresholds, which line up index by index with TYPES. They treat
 * the code as three-digit groups, with a four-digit tail at street level. The instance methods
 * apply these helpers to the object's own code and do not consult the stored type field.
 */
package com.melrinia.sinker.core;

public class CladdrObject {

  // уровни адреса
  public static final int  REGION     = 0x10;
  public static final int  DISTRICT   = 0x08;
  public static final int  CITY       = 0x04;
  public static final int  SETTLEMENT = 0x02;
  public static final int  STREET     = 0x01;
  public static final int  UNKNOWN    = 0x00;

  // коды уровней адреса
  public static final int[] TYPES = {
    REGION,
    DISTRICT,
    CITY,
    SETTLEMENT,
    STREET
  };

  // код для адреса
  public long      code;
  // уровень адреса
  public int       type;
  // название 
  public String    name;
  public String    index;
  public byte      childs;

  // сокращенное обозначение
  private String  abbrev;

  private static final long LIMIT_100 = 100;
  private static final long LIMIT_100000 = 100000;
  private static final long LIMIT_100000000 = 100000000;
  private static final long LIMIT_100000000000 = 100000000000l;
  private static final long LIMIT_1000000000000000 = 1000000000000000l;

  /**
   * Upper bounds per level, in the same order as TYPES. A code not above 100 is a region, not
   * above 100000 a district, and so on up to 10^15 for streets. A larger code runs past the end of
   * the array and throws.
   */
  private static final long[] LIMITS = {
    LIMIT_100,
    LIMIT_100000,
    LIMIT_100000000,
    LIMIT_100000000000,
    LIMIT_1000000000000000
  };

  /**
   * Eleven zeros, the width to which non-street canonical codes are right-padded.
   */
  private static final String ZERO_PAD = "00000000000";

  protected CladdrObject(){
  }

  protected CladdrObject(long code, int type, String name, String index, byte childs){
    super();
    this.code = code;
    this.type = type;
    this.name = name;
    this.index = index;
    this.childs = childs;
  }

  public long getCode(){
    return code;
  }

  public long getParentCode(){
    return getParentCode(code);
  }

  public int getCategory(){
    return getCategory(code);
  }

  public String getCodeCanonic(){
    return getCodeCanonic(code);
  }

  public int getType(){
    return type;
  }

  public String getName(){
    return name;
  }

  public String getIndex(){
    return index;
  }

  public byte getChilds(){
    return childs;
  }

  public String getAbbrev(){
    return abbrev;
  }

  public void setAbbrev(String abbrev){
    this.abbrev = abbrev;
  }

  /**
   * диапазон кодов дочерних адресов для уровня адреса <code>child_type</code>
   */
  public CladdrObject$ChildsRange getChildsRange(int child_type){
    // The level comes from code, not from the type field.
    return getChildsRange(code, child_type);
  }

  public String toString(){
    return "code=" + getCodeCanonic() +
      ", name=" + name +
      ", type=" + type +
      ", index=" + index +
      ", childs=" + childs;
  }

  /**
   * Picks the level's limit as getCategory does and pads against a tenth of it. For example, 77
   * stops at 100 and pads with limit 10 to give "77000000000", while 5 gives "05000000000".
   */
  public static String getCodeCanonic(long code){
    int i = 0;
    for(; code > LIMITS[i]; i++){
    }
    return padCode(code, LIMITS[i]/10);
  }

  /**
   * Zero maps to an empty string. A leading zero is added when the code is one digit short of its
   * level's width. Street codes, whose limit is 10^14, get only that leading zero and no right
   * padding.
   */
  private static String padCode(long code, long limit){
    if(code == 0){
      return "";
    }
    StringBuffer sb = new StringBuffer(code < limit ? "0" : "");
    sb.append(Long.toString(code));
    // коды улиц нулями не дополняются
    if(limit != 100000000000000l){
      sb.append(ZERO_PAD.substring(0, 11 - sb.length()));
    }
    return sb.toString();
  }

  /**
   * Turns a canonical string back into the compact code; null or blank gives 0. A street code
   * whose last four digits are not all zero comes back unchanged. Otherwise the street tail is
   * dropped and trailing 000 groups are stripped, so "77000000000" becomes 77. The zero check
   * keeps the stripping loop from spinning forever on 0.
   */
  public static long digit(String strCode){
    if(strCode == null || strCode.trim().length() == 0){
      return 0;
    }
    long code = Long.parseLong(strCode.trim());
    if(code != 0l){
      if(getCategory(code) == STREET){
        // код с ненулевыми последними четырьмя цифрами возвращается как есть
        if(code % 10000 != 0){
          return code;
        }
        code = code / 10000;
      }
      while(code % 1000 == 0){
        code = code / 1000;
      }
    }
    return code;
  }

  /**
   * Returns the TYPES entry at the first LIMITS index the code does not exceed; e.g. 77001 exceeds
   * 100 but not 100000, so it is a DISTRICT.
   */
  public static int getCategory(long code){
    int i = 0;
    for(; code > LIMITS[i]; i++){
    }
    return TYPES[i];
  }

  /**
   * Drops the code's own last group, four digits for a street and three otherwise, then any
   * trailing 000 groups, so empty intermediate levels are skipped. For example, city 77000001
   * becomes 77000 and then region 77. Regions return 0.
   */
  public static long getParentCode(long code){
    int category = getCategory(code);
    if(category == REGION){
      return 0;
    }
    code /= category == STREET ? 10000 : 1000;
    while(code % 1000 == 0){
      code /= 1000;
    }
    return code;
  }

  /**
   * The starting level is computed from the code rather than passed in.
   */
  public static CladdrObject$ChildsRange getChildsRange(long code, int child_type){
    return  getChildsRange(code, getCategory(code), child_type);
  }

  /**
   * Moves to the TYPES index of level type, then steps down one level at a time until to_type.
   * Each step multiplies by 1000, and the step that reaches the street index multiplies by 10000.
   * For example, code 77 going from REGION to CITY multiplies twice to give 77000000, and the
   * range is built from that value.
   */
  public static CladdrObject$ChildsRange getChildsRange(long code, int type, int to_type){
    int i = 0;
    while(i < TYPES.length && TYPES[i] > type){
      i++;
    }
    long multiplier = code;
    while(i < TYPES.length && TYPES[i] > to_type){
      i++;
      multiplier = multiplier * (i == TYPES.length - 1 ? 10000 : 1000);
    }
    CladdrObject$ChildsRange range = new CladdrObject$ChildsRange(multiplier);
    return range;
  }

}
