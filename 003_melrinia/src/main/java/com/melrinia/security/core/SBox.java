/*
 * Holds an 8×16 substitution table and turns it into four 256-entry lookup tables. Seventeen
 * predefined tables are built from packed ints and registered in a static Hashtable. fromRows
 * checks a caller's table, then returns the registered equal instance if one exists, so each
 * distinct table keeps one cached set of lookup tables. equals and hashCode compare every cell,
 * and that lookup relies on them.
 */
package com.melrinia.security.core;

import java.util.Hashtable;

public final class SBox {
	public static final SBox sBox1 = new SBox(new int[] {		
			491156964, -71509830, -727211703, 16850370,
			1400179309, 2133820376, -1524787984, 1238954670,
			-1875579354, 711610171, 1049193601, -413219044,
			1720759815, -1195171713, -2097456811, -857588845});

	public static final SBox sBox2 = new SBox(new int[] {
			-914100796, 1811847314, 1550171903, 549006565,
			-1290381431, 110686993, -1748993744, -715318616,
			886702382, -398731917, 2121777739, -1347656484,
			-251484563, 1256279815, 305082554, -1924887722});

	public static final SBox sBox3 = new SBox(new int[] {
			-1321472455, -1381665674, -221141277, 1506394770,
			119069576, -903015509, -435208719, -2135910393,
			1753091162, 743714596, 882029934, -1790752049,
			529330364, 1945601856, -605400611, 1315334421});
	
	public static final SBox sBox4 = new SBox(new int[] {
			92438024, 1110924308, -1171521493, -344991071,
			-1991657149, 836068053, 2095717712, 331033545,
			-1480509550, 605332862, -1653553094, 1627258876,
			-156875843, -553064826, 1486786919, -833387281});
	
	public static final SBox sBox5 = new SBox(new int[] {
			2059941889, 1235051035, 112919932, 1477447890,
			-1383836487, 786815309, -232673456, -532510161,
			-814107772, 1664296933, 359439608, -1151435314,
			-727259494, -1861222745, 1023066470, -2015933645});
	
	public static final SBox sBox6 = new SBox(new int[] {
			327160255, -1609802644, 1727589170, -1892040630,
			-248664122, -1101889804, 166332133, 1119606048,
			-854103433, 950218201, 1548137614, -1804253171,
			2076481873, -627166293, 635434904, -413040109});
	
	public static final SBox sBox7 = new SBox(new int[] {
			494356314, 1046917108, -1541112763, -1857303034,
			1473841448, -1331890991, 1173496243, -99975017,
			-2086542563, 1813519228, 2018534766, -272739792,
			-695216439, 49134306, 700684459, -885703281});

	public static final SBox sBox8 = new SBox(new int[] {
			321863562, 680035849, 1000265165, -445015994,
			1717005982, -722289813, -1107232140, -1967323979,
			-221500369, -1407823823, -1043217645, 1474668540,
			2041266775, -1623922208, 224596392, 1078623698});
	
	public static final SBox sBox9 = new SBox(new int[] {
			1334592686, 813390809, -298643005, -693514377,
			1486846319, 224453348, 635739788, -1185600485,
			450340598, -1560085958, 1900984509, 1825429313,
			-1810824448, -81099371, -2013765544, -1028244190});
	
	public static final SBox sBox10 = new SBox(new int[] {     	    
			1665514109, -683956855, -927743135, -1412424514,
			-1323345657, 2130274354, -1785815732, 807724757,
			-42916716, -454238373, 482934518, 714502383,
			44171939, -1995813944, 1332162858, 1448970000});
	
	public static final SBox sBox11 = new SBox(new int[] {
			518141097, -1772512164, -975420493, -1161867027,
			2032004471, 1838903910, -2075881970, 941714369,
			737662762, -58388606, -529324560, 51312964,
			1463202264, -1580677057, 1336584853, -765454821});
	
	public static final SBox sBox12 = new SBox(new int[] {
			-384483645, -1685285772, 448424045, -1914185832,
			1433570108, -29232249, -1297110342, 51194962,
			1624142320, 640934574, -1000618487, 2094270943,
			-1349468853, 1106792225, -680980459, 942036454});
	
	public static final SBox sBox13 = new SBox(new int[] {
			398398959, 1577711308, -270631591, -1200207610,
			768420734, -1058935230, 991283873, -2092420293,
			-1440452832, 20099693, -1805412332, 1921810906,
			-106298217, 1817923768, 1190176755, -711467899});
	
	public static final SBox sBox14 = new SBox(new int[] {
			500122415, 1387703901, 83211434, -129459451,
			1801057644, -1407768176, 837607697, -476359946,
			2046877657, 629806658, -908904322, -568234521,
			-1214117965, -1888194501, -1874998652, 1181650120});
	
	public static final SBox sBox15 = new SBox(new int[] {
			845595966, 265528036, 1560246475, -988293214,
			-1957633688, -247906521, -745926955, -301455844,
			-1329884007, 1722572173, 769923952, -1706991549,
			2006301185, 432161791, 1143864406, -1468102214});
	
	public static final SBox sBox16 = new SBox(new int[] {
			-411609031, 776750160, -1993083637, -5240068,
			828821122, 78166900, 2022616547, -1021602097,
			-1148117795, -573575258, 284002078, 1390045537,
			1711879098, 1257578791, -1792880059, -1403752296});
	
	public static final SBox sBox17 = new SBox(new int[] {
			-1521996680, 952350932, 1587363094, -1749401207,
			65981099, -793808148, 1903532353, -1922967822,
			-902499437, 1180140551, 420175470, 1660684080,
			-1089333971, -81727542, 747020479, -455513259});
	
	/**
	 * Indexed as cells[row][column]; fromRows only returns tables whose values are 0..15. The
	 * field is private and only copied out by toRows.
	 */
	private final byte[][] cells;
	/**
	 * Built lazily by buildLookupTables and then kept for the life of the object.
	 */
	private int[][] lookupTables = null;
	/**
	 * Maps each table to its canonical equal instance. The static block fills it, and that block
	 * runs after the sBoxN fields above are constructed.
	 */
	private static Hashtable interned;
	
	static {
		interned = new Hashtable();
		interned.put(sBox1, sBox1);
		interned.put(sBox2, sBox2);
		interned.put(sBox3, sBox3);
		interned.put(sBox4, sBox4);
		interned.put(sBox5, sBox5);
		interned.put(sBox6, sBox6);
		interned.put(sBox7, sBox7);
		interned.put(sBox8, sBox8);
		interned.put(sBox9, sBox9);
		interned.put(sBox10, sBox10);
		interned.put(sBox11, sBox11);
		interned.put(sBox12, sBox12);
		interned.put(sBox13, sBox13);
		interned.put(sBox14, sBox14);
		interned.put(sBox15, sBox15);
		interned.put(sBox16, sBox16);
		interned.put(sBox17, sBox17);
	}
	
	/**
	 * Construct a substitution table from an array of bytes.
	 * 
	 * @param sbox
	 * 		a substitution table
	 */
	private SBox(byte[][] sbox) {
		// Copies each row, so later changes to the caller's array don't alter this table.
		cells = new byte[8][16];
		for(int i = 0; i < 8; i++)
			System.arraycopy(sbox[i], 0, cells[i], 0, 16);
	}
	
	/**
	 * Constructs a substitution table from a packed 32-bit integer variables. 
	 * @param sbox
	 * 		one packed integer per column, row 0 in the lowest nibble
	 */
	private SBox(int[] sbox) {
		cells = new byte[8][16];
		// Each int packs one column: nibble j (lowest first) is row j. For example, a column value
		// of 0x87654321 gives rows 0..7 the values 1..8.
		for(int i=0; i<16; i++) {
			int col = sbox[i];

			for(int j = 0; j < 8; j++) {
				cells[j][i] = (byte) (col & 0xf);
				col >>>= 4;
			}
		}
	}
	
	/**
	 * a substitution table is specified with a double array of bytes 
	 * has 8 rows and 16 columns. Each element of which is a byte 
	 * integer values from 0 to 15 and no repetitions in the rows. 
	 * 
	 * @param sBox
	 * 		substitution table
	 * @return
	 * 		equivalent substitution table
	 * @throws IllegalArgumentException
	 * 		any of the restrictions above is violated.
	 */
	public static SBox fromRows(byte[][] sBox) {
		if (sBox.length != 8) {
			throw new IllegalArgumentException("sbox must have 8 rows");
		}
		for (int i = 0; i < 8; i++) {
			if (sBox[i].length != 16) {
				throw new IllegalArgumentException("sbox must have 16 columns");
			}
		}
		// Only the dimensions are checked before the lookup; validate checks the cell values on
		// whichever instance is returned.
		SBox res = new SBox(sBox);
		SBox ints = (SBox) interned.get(res);
		if (ints == null) {
			// Validating before the put keeps invalid tables out of the registry.
			res.validate();
			interned.put(res, res);
			return res;
		} else {
			// The predefined tables are not validated when built, so a match is checked here.
			ints.validate();
			return ints;
		}
	}
	
	/** 
	 * a substitution table of which are specified in 
	 * double array bytes as a substitution table.
	 * 
	 * @return
	 * 		an array of bytes to match this table
	 */
	public byte[][] toRows() {
		// Returns a fresh copy, so callers cannot change this table's cells.
		byte[][] rows = new byte[8][16];
		for (int i = 0; i < 8; i++)
			System.arraycopy(cells[i], 0, rows[i], 0, 16);
		return rows;
	}
	
	/**
	 * Build four tables replacement key material.
	 * 
	 * @return
	 * 		four tables that are used in the operation of substitution pre-calculated
	 */
	final synchronized int[][] buildLookupTables() {
		// The first call builds the tables. The method is synchronized, so concurrent first calls
		// don't both build them.
		if (lookupTables == null) {
			byte[][] sbox = cells;
			SBox s = this;
			lookupTables = new int[4][256];
			for (int i = 0;  i < 256; i++) {
				// For byte i, the low nibble is substituted through an even row and the high
				// nibble through the next odd row, which gives an 8-bit value. For example, i =
				// 0x3A uses column 0xA of the even row and column 3 of the odd row.
				int n1 = i & 0xf;
				int n2 = i >>> 4;				
				//Base A
				s.lookupTables[3][i] = (sbox[7][n2] << 4 | sbox[6][n1]) << 3;
				//Base B
				int tmp = sbox[5][n2] << 4 | sbox[4][n1];
				// Each table places its 8-bit result where that byte would land after the
				// substituted 32-bit word is rotated left by 11. Rows 0/1 go to bits 11..18 and
				// rows 2/3 to bits 19..26. Rows 4/5 wrap to bits 27..31 and 0..2 through this
				// rotate, and rows 6/7 go to bits 3..10, so the ranges don't overlap.
				s.lookupTables[2][i] = (tmp << 27) | (tmp >> 5);
				//Base C
				s.lookupTables[1][i] = (sbox[3][n2] << 4 | sbox[2][n1]) << 19;
				//Base D
				s.lookupTables[0][i] = (sbox[1][n2] << 4 | sbox[0][n1]) << 11;				
			}		
		}
		return this.lookupTables;
	}
	
	@Override
	public final int hashCode() {
		// Folds all 128 cells row by row with multiplier 31, matching equals so that equal tables
		// meet in the Hashtable.
		int result = 0;
		for(int i = 0; i < 8; i++) {
			for(int j = 0; j < 16; j++)
				result = result * 31 + cells[i][j];				
		}
		return result;
	}

	private void validate() {
		for (int i = 0; i < 8; i++) {
			// Sets one bit per value seen, and the compound assignment narrows to short. A row
			// holding all 16 values 0..15 sets all 16 bits, so t becomes -1.
			short t = 0;
			for (int j = 0; j < 16; j++) {
				byte value = cells[i][j];
				if (value < 0 || value > 15) { 
					throw new IllegalArgumentException("sbox cells must have values from 0 to 15");
				}
				t |= 1 << value;
			}
			// A duplicate leaves some value's bit unset. For example, a row with two 5s and no 7
			// lacks bit 7, so t is not -1.
			if (t != -1) 
				throw new IllegalArgumentException("sbox row must not have duplicate values");
		}
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof SBox))
			return false;
		SBox sbox = (SBox) obj;
		// Compares the full 8×16 table cell by cell, consistent with hashCode.
		for(int i = 0; i < 8; i++)
			for(int j = 0; j < 16; j++)
				if (sbox.cells[i][j] != cells[i][j])
					return false;
		return true;
	}
}
