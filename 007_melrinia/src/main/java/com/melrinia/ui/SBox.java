/*
 * Holds an 8-row by 16-column table of 4-bit substitution values, built either from the packed
 * constants or from caller cells via fromCells. fromCells checks the shape, returns a cached
 * instance when an equal table exists, and otherwise validates each row as a permutation of 0..15
 * before caching it. toBytes serializes the cells to 64 bytes, and getTables lazily expands them
 * into four 256-entry lookup tables. Equality and hashing read the cells only.
 */
package com.melrinia.ui;

import java.util.Hashtable;

public final class SBox
{
	/**
	 * Each constant is 16 packed ints, one per column, which the int constructor spreads into
	 * cells.
	 */
	public static final SBox SBOX_1 = new SBox(new int[] { 491156964, -71509830, -727211703, 16850370, 1400179309,
			2133820376, -1524787984, 1238954670, -1875579354, 711610171, 1049193601, -413219044, 1720759815,
			-1195171713, -2097456811, -857588845 });
	public static final SBox SBOX_2 = new SBox(new int[] { -914100796, 1811847314, 1550171903, 549006565, -1290381431,
			110686993, -1748993744, -715318616, 886702382, -398731917, 2121777739, -1347656484, -251484563, 1256279815,
			305082554, -1924887722 });
	public static final SBox SBOX_3 = new SBox(new int[] { -1321472455, -1381665674, -221141277, 1506394770, 119069576,
			-903015509, -435208719, -2135910393, 1753091162, 743714596, 882029934, -1790752049, 529330364, 1945601856,
			-605400611, 1315334421 });
	public static final SBox SBOX_4 = new SBox(new int[] { 92438024, 1110924308, -1171521493, -344991071, -1991657149,
			836068053, 2095717712, 331033545, -1480509550, 605332862, -1653553094, 1627258876, -156875843, -553064826,
			1486786919, -833387281 });
	public static final SBox SBOX_5 = new SBox(new int[] { 2059941889, 1235051035, 112919932, 1477447890, -1383836487,
			786815309, -232673456, -532510161, -814107772, 1664296933, 359439608, -1151435314, -727259494, -1861222745,
			1023066470, -2015933645 });
	public static final SBox SBOX_6 = new SBox(new int[] { 327160255, -1609802644, 1727589170, -1892040630, -248664122,
			-1101889804, 166332133, 1119606048, -854103433, 950218201, 1548137614, -1804253171, 2076481873, -627166293,
			635434904, -413040109 });
	public static final SBox SBOX_7 = new SBox(new int[] { 494356314, 1046917108, -1541112763, -1857303034, 1473841448,
			-1331890991, 1173496243, -99975017, -2086542563, 1813519228, 2018534766, -272739792, -695216439, 49134306,
			700684459, -885703281 });
	public static final SBox SBOX_8 = new SBox(new int[] { 321863562, 680035849, 1000265165, -445015994, 1717005982,
			-722289813, -1107232140, -1967323979, -221500369, -1407823823, -1043217645, 1474668540, 2041266775,
			-1623922208, 224596392, 1078623698 });
	public static final SBox SBOX_9 = new SBox(new int[] { 1334592686, 813390809, -298643005, -693514377, 1486846319,
			224453348, 635739788, -1185600485, 450340598, -1560085958, 1900984509, 1825429313, -1810824448, -81099371,
			-2013765544, -1028244190 });
	public static final SBox SBOX_10 = new SBox(new int[] { 1665514109, -683956855, -927743135, -1412424514,
			-1323345657, 2130274354, -1785815732, 807724757, -42916716, -454238373, 482934518, 714502383, 44171939,
			-1995813944, 1332162858, 1448970000 });
	public static final SBox SBOX_11 = new SBox(new int[] { 518141097, -1772512164, -975420493, -1161867027, 2032004471,
			1838903910, -2075881970, 941714369, 737662762, -58388606, -529324560, 51312964, 1463202264, -1580677057,
			1336584853, -765454821 });
	public static final SBox SBOX_12 = new SBox(new int[] { -384483645, -1685285772, 448424045, -1914185832,
			1433570108, -29232249, -1297110342, 51194962, 1624142320, 640934574, -1000618487, 2094270943, -1349468853,
			1106792225, -680980459, 942036454 });
	public static final SBox SBOX_13 = new SBox(new int[] { 398398959, 1577711308, -270631591, -1200207610, 768420734,
			-1058935230, 991283873, -2092420293, -1440452832, 20099693, -1805412332, 1921810906, -106298217,
			1817923768, 1190176755, -711467899 });
	public static final SBox SBOX_14 = new SBox(new int[] { 500122415, 1387703901, 83211434, -129459451, 1801057644,
			-1407768176, 837607697, -476359946, 2046877657, 629806658, -908904322, -568234521, -1214117965,
			-1888194501, -1874998652, 1181650120 });
	public static final SBox SBOX_15 = new SBox(new int[] { 845595966, 265528036, 1560246475, -988293214, -1957633688,
			-247906521, -745926955, -301455844, -1329884007, 1722572173, 769923952, -1706991549, 2006301185, 432161791,
			1143864406, -1468102214 });
	public static final SBox SBOX_16 = new SBox(new int[] { -411609031, 776750160, -1993083637, -5240068, 828821122,
			78166900, 2022616547, -1021602097, -1148117795, -573575258, 284002078, 1390045537, 1711879098, 1257578791,
			-1792880059, -1403752296 });
	public static final SBox SBOX_17 = new SBox(new int[] { -1521996680, 952350932, 1587363094, -1749401207, 65981099,
			-793808148, 1903532353, -1922967822, -902499437, 1180140551, 420175470, 1660684080, -1089333971,
			-81727542, 747020479, -455513259 });

	/**
	 * Null until the first getTables call, then kept for the life of the box.
	 */
	private int tables[][] = null;

	private final byte cells[][];
	/**
	 * Null for boxes built from cells; toBytes picks its path by this.
	 */
	private final int[] packedRows;

	/**
	 * Content-keyed cache from each table to its shared instance. It is assigned after the
	 * constants are built, which is harmless because the packed constructor never touches it, but
	 * the static block below must stay after this field.
	 */
	private static Hashtable interned = new Hashtable();

	static
	{
		interned.put(SBOX_1, SBOX_1);
		interned.put(SBOX_2, SBOX_2);
		interned.put(SBOX_3, SBOX_3);
		interned.put(SBOX_4, SBOX_4);
		interned.put(SBOX_5, SBOX_5);
		interned.put(SBOX_6, SBOX_6);
		interned.put(SBOX_7, SBOX_7);
		interned.put(SBOX_8, SBOX_8);
		interned.put(SBOX_9, SBOX_9);
		interned.put(SBOX_10, SBOX_10);
		interned.put(SBOX_11, SBOX_11);
		interned.put(SBOX_12, SBOX_12);
		interned.put(SBOX_13, SBOX_13);
		interned.put(SBOX_14, SBOX_14);
		interned.put(SBOX_15, SBOX_15);
		interned.put(SBOX_16, SBOX_16);
		interned.put(SBOX_17, SBOX_17);
	}

	/**
	 * Copies the first 16 entries of the first 8 rows, so later changes to the caller's arrays
	 * don't reach the box. Shape and values are checked in fromCells, not here.
	 */
	private SBox(byte[][] cells)
	{
		this.cells = new byte[8][16];
		packedRows = null;
		for (int i = 0; i<8; i++)
			System.arraycopy(cells[i], 0, this.cells[i], 0, 16);
	}

	/**
	 * Int i is column i, and nibble j (bits 4j..4j+3) is row j. For example, 0x87654321 gives
	 * cells[0][i]=1 up through cells[7][i]=8.
	 */
	private SBox(int[] packedSBox)
	{
		packedRows = packedSBox;
		cells = new byte[8][16];

		for (int i = 0; i<16; i++)
		{
			int row = packedSBox[i];
			for (int j = 0; j<8; j++)
			{
				cells[j][i] = (byte)(row & 0x0F);
				row >>>= 4;
			}
		}
	}
	
	/**
	 * Создает нужный экземпляр этого класса.
	 * 
	 * @param cells массив из 8*16 байт,
	 * представляющий собой таблицу замены (S-блоков).
	 * 
     * @throws IllegalArgumentException если способ задания S-блоков неверен:
     * длина не 8x16 или хотя бы одно из значений
     * в строке таблицы повторяется более одного раза.
	 */
	public static SBox fromCells(byte[][] cells)
	{
		// Shape is checked first so a wrong size fails with this message instead of an index error
		// in the constructor.
		if (cells.length != 8)
		    throw new IllegalArgumentException("sbox must have 8 rows");

        for (int i = 0; i<8; i++)
        {
            if (cells[i].length != 16)
                throw new IllegalArgumentException("sbox must have 16 columns");
        }

        SBox box = new SBox(cells);

        // Lookup goes by content, so a table equal to a constant or to an earlier box returns that
        // instance, together with its lazily built tables.
        SBox newBox = (SBox)interned.get(box);
        if (newBox == null)
        {
            // Validation runs before put, so a table that throws never enters the cache.
            box.validate();
            interned.put(box, box);
        }
        else
    	{
    		box = null;
    		newBox.validate();
    		box = newBox;
    	}
		return box;
	}
	
	/**
	 * Возвращает таблицу значения блока.
	 * 
	 * @return сборка из 8*16 байт,
	 * представляющих собой таблицу замены (S-блоков).
	 */
	public byte[][] getCells()
	{
		// Returns a deep copy, since handing out the inner arrays would let callers change a
		// cached box after it was hashed.
		byte[][] copy = new byte[8][16];
		for (int i = 0; i<8; i++)
			System.arraycopy(this.cells[i], 0, copy[i], 0, 16);
		return copy;
	}

	/**
	 * Возвращает таблицу значения в виде массива байт.
	 * 
	 * @return массив из 64 байт,
	 * представляющий собой таблицу замены (S-блоков).
	 */
	public byte[] toBytes()
	{
		byte[] result = new byte[64];
		
		// A box built from cells has no packed form, so the same bytes are taken from the cells.
		if (packedRows == null)
		{
			// Byte j of column i holds row 2j in the high nibble and row 2j+1 in the low one, so
			// values 1 and 2 give 0x12.
			for (int i = 0; i<16; i++)
				for (int j = 0; j<4; j++)
					result[i*4+j] = (byte)((cells[2*j][i] << 4)|cells[2*j+1][i]);
			return result;
		}

		for (int i = 0; i<packedRows.length; i++)
		{
			int row = packedRows[i];
			for (int j = 0; j<4; j++)
			{
				// Byte j of the int is rows 2j and 2j+1 with the nibbles swapped, so 0x21 becomes
				// 0x12, matching the cells path above. Sixteen ints fill the 64 bytes.
				result[i*4+j] = (byte)(((row << 4)&0xFF)|((row >>> 4)&0x0F));
				row >>>= 8;
			}
		}
		return result;
	}

	/**
	 * Synchronized so callers sharing an interned box build the tables once. The internal array is
	 * returned, not a copy.
	 */
	synchronized int[][] getTables()
	{
		if (tables == null)
			buildTables(cells);
		return tables;
	}
	
	@Override
	public int hashCode()
	{
		int rv = 0;
		for (int i = 0; i<8; i++)
		{
			for (int j = 0; j<16; j++)
			{
				// Uses cells only, matching equals, so a box built from cells hashes like a packed
				// constant with the same cells.
				rv = 31*rv+cells[i][j];
			}
		}
		return rv;		
	}
	
	private void validate()
	{
		for (int i = 0; i<8; i++)
		{
			// One bit per value seen. A row holding all of 0..15 sets every bit, giving
			// (short)0xFFFF, while a duplicate leaves some bit clear.
			short used = 0;
			for (int j = 0; j<16; j++)
			{
				byte cell = cells[i][j];
				if (cell < 0||cell > 0x0F)
				    throw new IllegalArgumentException("sbox cells must have values from 0 to 15");
				used |= (1<<cell);
			}			
			if (used != (short) 0xFFFF)
                throw new IllegalArgumentException("sbox row must not have duplicate values");
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof SBox))
			return false;			
		SBox that = (SBox)obj;
		for (int i = 0; i<8; i++)
		{
			for (int j = 0; j<16; j++)
			{
				if (that.cells[i][j] != cells[i][j])
					return false;
			}
		}
		return true;
	}

	/**
	 * For input byte i, the high nibble goes through the odd row of a pair and the low nibble
	 * through the even row. tables[k] stores that 8-bit result where bits 8k..8k+7 of a 32-bit
	 * word land after an 11-bit left rotation: tables[0] shifts to bits 11..18, and tables[3]
	 * (rows 7 and 6) wraps to bits 3..10.
	 */
	private void buildTables(final byte[][] s)
	{
		tables = new int[4][256];
		byte b1, b2;
		int val1, val2;

		for (int i = 0; i<256; i++)
		{
			b1 = (byte)(i >>> 4);
			b2 = (byte)(i & 15);
			val1 = (s[7][b1] << 4)|s[6][b2];
			tables[3][i] = val1<<3;
			val2 = (s[5][b1] << 4)|s[4][b2];
			// This byte would land at bits 27..34, so its low 5 bits go to 27..31 and its top 3
			// bits wrap to 0..2.
			tables[2][i] = (val2<<27)|(val2 >> 5);
			val1 = (s[3][b1] << 4)|s[2][b2];
			tables[1][i] = val1<<19;
			val2 = (s[1][b1] << 4)|s[0][b2];
			tables[0][i] = val2<<11;
		}
	}
}
