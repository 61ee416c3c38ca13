package com.melrinia.security.core;

/**
 * 二进制域上椭圆曲线的点乘法器，内部使用射影坐标计算，可选使用预先计算好的窗口表。
 */
final class BinaryCurveMultiplier
{
	/** field arithmetic instance */
	private final FieldArithmetic field;

	/** 域元素占用的 long 字数 */
	private final int wordCount;

	/** curve parameter a */
	private final int curveA;

	/** curve parameter b */
	private final long[] curveB;

	/** preallocated temporary value */
	private final long[] tempWords;
	private final long[] workA;
	private final long[] workB;
	private final long[] workC;
	private final long[] workD;
	private final long[] workE;
	private final long[] workF;
	private final long[] workG;
	private final long[] workH;

	/** preallocated encoded scalar factors */
	private final int[] digits1;
	private final int[] digits2;

	/** 奇数倍点表（P, 3P, ..., 15P，每个表格有8条记录） */
	private final AffinePoint[] oddPoints1;
	private final AffinePoint[] oddPoints2;

	/** 批量求逆用的临时数组 */
	private long[][] precompLimbs;

	/** 无穷远点 (0, 0) */
	private final AffinePoint identityPoint;

	/** 预先分配临时投影点 */
	private final AffinePoint tempPoint;

	/**
	 * 按曲线参数创建乘法器
	 *
	 * @param params 曲线参数
	 * @throws NullPointerException 如果参数为空
	 */
	public BinaryCurveMultiplier(DSTU4145ECParams params)
	{
		this.field = new FieldArithmetic(params);
		this.wordCount = field.getWordCount();
		this.curveA = params.getA();
		this.curveB = params.getCurveWords();
		this.tempWords = new long[wordCount];
		this.workA = new long[wordCount];
		this.workB = new long[wordCount];
		this.workC = new long[wordCount];
		this.workD = new long[wordCount];
		this.workE = new long[wordCount];
		this.workF = new long[wordCount];
		this.workG = new long[wordCount];
		this.workH = new long[wordCount];

		// The signed-digit encoding can be one digit longer than the scalar's bit length, hence
		// the extra slot.
		int highestBit = wordCount * 64 + 1;
		this.digits1 = new int[highestBit];
		this.digits2 = new int[highestBit];

		this.identityPoint = new AffinePoint(field.getZero(), field.getZero());
		this.tempPoint = new AffinePoint(field.getZero(), field.getZero());
		// precomputeOdd normalizes seven points, entries 1..7. Entry 0 is copied from an affine
		// point.
		this.precompLimbs = new long[7][wordCount];
		this.oddPoints1 = new AffinePoint[8];
		this.oddPoints2 = new AffinePoint[8];

		// Each entry gets its own coordinate arrays, so writes into one entry never change
		// another.
		for (int i = oddPoints1.length - 1; i >= 0; i--)
		{
			oddPoints1[i] = new AffinePoint(field.getZero(), field.getZero());
			oddPoints2[i] = new AffinePoint(field.getZero(), field.getZero());
		}
	}

	/**
	 * 返回底层的有限域
	 *
	 * @return 有限域运算实例
	 */
	public final FieldArithmetic getField()
	{
		return field;
	}

	/**
	 * 返回域元素的字数
	 *
	 * @return 域元素占用的 64 位字数
	 */
	public final int getFieldOrder()
	{
		return wordCount;
	}

	/**
	 * 返回无穷远点
	 *
	 * @return 无穷远点 (0, 0)
	 */
	public final AffinePoint getIdentityPoint()
	{
		return identityPoint;
	}

	/**
	 * 检验点是否满足曲线方程
	 *
	 * @param p 测试点
	 * @return 如果点满足 y^2+xy=x^3+ax^2+b 则为true，否则为false
	 */
	public final boolean hasOrder(AffinePoint p)
	{//曲线方程为y^2+xy=x^3+ax^2+b
		// In characteristic 2, subtraction is addition. The sum of both sides is zero exactly when
		// the equation holds.
		FieldArithmetic.add(p.getX(), p.getY(), tempWords);//x+y
		field.multiply(tempWords, p.getY(), tempWords);//(x+y)y
		field.square(p.getX(), workA);//x^2
		if (curveA == 1)//若曲线参数a为1
			FieldArithmetic.add(tempWords, workA, tempWords);//((x+y)y + x^2)
		field.multiply(p.getX(), workA, workA);//x^3
		FieldArithmetic.add(tempWords, workA, tempWords);//((x+y)y + x^2 + x^3)
		FieldArithmetic.add(tempWords, curveB, tempWords);//((x+y)y + x^2 + x^3 + b)
		return LongArrayUtil.equals(tempWords, field.getZero());//判断上述运算的结果是否为0
	}

	/**
	 * 计算射影点 p 的二倍，结果写入 q
	 *
	 * @param p 输入点
	 * @param q 结果点
	 */
	private void addAssign(AffinePoint p, AffinePoint q)
	{//x 为 0 时结果为无穷远点
		// An X of zero covers the identity and any point with x = 0. Both double to the identity.
		if (LongArrayUtil.equals(p.getX(), field.getZero()))
		{
			LongArrayUtil.copy(field.getZero(), q.getX());
			LongArrayUtil.copy(field.getZero(), q.getY());
			return;
		}
		field.square(p.getX(), workB);//X^2
		field.square(p.getZ(), q.getZ());//Z^2
		field.square(q.getZ(), workC);//Z^4
		field.multiply(workC, curveB, workC);//b*Z^4
		field.multiply(workB, q.getZ(), q.getZ());//Z3 = X^2*Z^2
		field.square(workB, workB);//X^4
		FieldArithmetic.add(workB, workC, q.getX());//X3 = X^4 + b*Z^4
		field.square(p.getY(), workB);//Y^2
		FieldArithmetic.add(workB, workC, workB);//Y^2 + b*Z^4
		if (curveA == 1)//若曲线参数a为1
			FieldArithmetic.add(workB, q.getZ(), workB);//Y^2 + b*Z^4 + Z3
		field.multiply(q.getX(), workB, workB);
		// workC still holds b*Z^4 at this point.
		field.multiply(q.getZ(), workC, q.getY());//b*Z^4*Z3
		FieldArithmetic.add(q.getY(), workB, q.getY());//Y3 = b*Z^4*Z3 + X3*(a*Z3 + Y^2 + b*Z^4)
	}

	/**
	 * 射影点与仿射点相加
	 *
	 * @param p   第一个射影点
	 * @param q   第二个仿射点
	 * @param sgn sign of q（-1或+1）
	 * @param r   返回到点的结果
	 */
	private void mixedAdd(AffinePoint p, AffinePoint q, int sgn, AffinePoint r)
	{
		if (LongArrayUtil.equals(q.getX(), field.getZero()) && LongArrayUtil.equals(q.getY(), field.getZero()))
		{//当q点为无穷远点
			LongArrayUtil.copy(p.getX(), r.getX());
			LongArrayUtil.copy(p.getY(), r.getY());
			LongArrayUtil.copy(p.getZ(), r.getZ());
			return;
		}
		if (LongArrayUtil.equals(p.getX(), field.getZero()) && LongArrayUtil.equals(p.getY(), field.getZero()))
		{//当p点为无穷远点
			LongArrayUtil.copy(q.getX(), r.getX());
			LongArrayUtil.copy(q.getZ(), r.getZ());
			if (sgn == -1)
			{
				FieldArithmetic.add(q.getX(), q.getY(), r.getY());//-q 的 y 坐标为 x+y
				return;
			}
			LongArrayUtil.copy(q.getY(), r.getY());
			return;
		}
		field.square(p.getZ(), workD);//Z1^2
		if (sgn == -1)
		{
			FieldArithmetic.add(q.getX(), q.getY(), workE);
			field.multiply(workE, workD, workD);
		}
		else
			field.multiply(q.getY(), workD, workD);
		FieldArithmetic.add(workD, p.getY(), workD);//A = y2*Z1^2 + Y1
		field.multiply(q.getX(), p.getZ(), workE);
		FieldArithmetic.add(workE, p.getX(), workE);//B = x2*Z1 + X1
		// When A and B are both zero, p equals ±q as chosen by sgn. The general formula would
		// divide by zero, so doubling is used.
		if (LongArrayUtil.equals(workD, field.getZero()) && LongArrayUtil.equals(workE, field.getZero()))
		{//两点相同，改为倍点
			addAssign(p, r);
			return;
		}
		// When only B is zero, the x coordinates match but the y coordinates differ, so the points
		// are negatives of each other.
		if (LongArrayUtil.equals(workE, field.getZero()))
		{//两点互为负点，结果为无穷远点
			LongArrayUtil.copy(field.getZero(), r.getX());
			LongArrayUtil.copy(field.getZero(), r.getY());
			return;
		}
		field.multiply(workE, p.getZ(), workF);//C = B*Z1
		field.square(workF, r.getZ());//Z3 = C^2
		field.square(workE, workE);//B^2
		FieldArithmetic.add(workD, workE, workE);//A + B^2
		if (curveA == 1)//若曲线参数a为1
			FieldArithmetic.add(workE, workF, workE);//A + B^2 + C
		field.multiply(workF, workE, workE);
		field.square(workD, r.getX());//A^2
		FieldArithmetic.add(r.getX(), workE, r.getX());//X3
		if (sgn == 1)
			FieldArithmetic.add(q.getX(), q.getY(), workE);
		else
		{
			LongArrayUtil.copy(q.getY(), workE);
		}
		// r.getY() serves as scratch for Z3^2 before it gets its final value.
		field.square(r.getZ(), r.getY());
		field.multiply(workE, r.getY(), r.getY());//(x2+y2)*Z3^2
		field.multiply(q.getX(), r.getZ(), workE);
		FieldArithmetic.add(workE, r.getX(), workE);//x2*Z3 + X3
		field.multiply(workF, workD, workD);//A*C
		FieldArithmetic.add(workD, r.getZ(), workD);//A*C + Z3
		field.multiply(workD, workE, workD);
		FieldArithmetic.add(workD, r.getY(), r.getY());//Y3
	}

	/**
	 * Normalizes the point p
	 * 将 z 坐标变换为 1
	 *
	 * @param p point projective point
	 */
	private void normalizeInto(AffinePoint p)
	{
		if (p.equals(identityPoint))
		{//当点p是无穷远点
			LongArrayUtil.copy(field.getOne(), p.getZ());
			return;
		}
		field.invert(p.getZ(), workG);//对点p的Z值求逆得到workG
		field.multiply(p.getX(), workG, p.getX());//x = X/Z
		field.square(workG, workG);//对zInverse求平方
		field.multiply(p.getY(), workG, p.getY());//y = Y/Z^2
		LongArrayUtil.copy(field.getOne(), p.getZ());
	}

	/**
	 * 用一次求逆批量归一化点数组中的一段
	 *
	 * @param points 点数组
	 * @param off    起始下标
	 * @param len    点的个数
	 * @param zs     临时数组，至少 len 行
	 */
	private void buildPrecomputation(AffinePoint[] points, int off, int len, long[][] zs)
	{
		LongArrayUtil.copy(points[off].getZ(), zs[0]);
		//zs[i] 为前 i+1 个 Z 值的累积乘积
		for (int i = 1; i < len; i++)
		{
			field.multiply(points[i + off].getZ(), zs[i - 1], zs[i]);
		}
		// One inversion replaces len inversions. Each Z inverse is then recovered from the prefix
		// products.
		field.invert(zs[len - 1], workH);//所有 Z 值乘积的逆
		// On entry workH is the inverse of Z_0*...*Z_i. Multiplying by the prefix up to Z_(i-1)
		// leaves 1/Z_i. Multiplying by Z_i leaves the inverse of the shorter prefix for the next
		// step.
		for (int i = len - 1; i > 0; --i)
		{//逐个分离出每个 Z 值的逆
			field.multiply(workH, zs[i - 1], zs[i]);
			field.multiply(workH, points[i + off].getZ(), workH);
		}
		LongArrayUtil.copy(workH, zs[0]);
		for (int i = 0; i < len; i++)
		{//换算为仿射坐标
			field.multiply(points[i + off].getX(), zs[i], points[i + off].getX());
			// The affine y is Y/Z^2, so the inverse is squared before it scales Y.
			field.square(zs[i], zs[i]);
			field.multiply(points[i + off].getY(), zs[i], points[i + off].getY());
			LongArrayUtil.copy(field.getOne(), points[i + off].getZ());
		}
	}

	/**
	 * 标量乘法
	 *
	 * @param p     点
	 * @param d1    因子
	 * @param point result
	 */
	public final void multiply(AffinePoint p, int[] d1, AffinePoint point)
	{
		multiplyTwo(p, d1, null, null, point);
	}

	/**
	 * 标量乘法
	 * 计算 a*p + b*q，两个点均可省略。
	 *
	 * @param p 可选的第一点
	 * @param a p 的比例因子，按 32 位字存储的非负整数
	 * @param q 可选的第二点
	 * @param b scale factor of q, non negative integer stored in 32 bit words
	 * @param r result
	 */
	public final void multiplyTwo(AffinePoint p, int[] a, AffinePoint q, int[] b, AffinePoint r)
	{
		int n = field.getBitLength()[0];
		int sa = 0, sb = 0, ja = 0, jb = 0;
		AffinePoint[] pp, pq;
		pp = pq = null;

		if (p != null)
			pp = p.getPrecomp();
		if (q != null)
			pq = q.getPrecomp();
		//如果点没有预计算表，则编码第一个因子
		if ((p != null) && (pp == null))
		{
			field.getDigitEncoder().toSignedDigits(a, 5, digits1);
			sa = MultiPrecisionMath.bitLength(a);
			// oddPoints1 is reused when p matches its first entry, which avoids rebuilding the
			// table for the same point. oddPoints2 is always rebuilt.
			if (!p.equals(oddPoints1[0]))
			{
				precomputeOdd(p, oddPoints1);
			}
		}
		//如果点没有预计算表，则编码第二个因子
		if ((q != null && pq == null))
		{
			field.getDigitEncoder().toSignedDigits(b, 5, digits2);
			sb = MultiPrecisionMath.bitLength(b);
			precomputeOdd(q, oddPoints2);
		}
		int colsA = 0, colsB = 0;
		//使用预计算表时，按窗口宽度确定列数
		if ((p != null) && (pp != null))
		{
			// A table of 2^w entries gives a bit length of w+1, so ja is the window width w. For
			// 16 entries ja is 4.
			ja = MultiPrecisionMath.bitLengthOfInt(pp.length) - 1;
			// The column count is ceil(n/ja). For n=163 and ja=4 that is 41 columns, so the loop
			// starts at index 40.
			colsA = (n + ja - 1) / ja;
			sa = colsA - 1;
		}
		if ((q != null) && (pq != null))
		{
			jb = MultiPrecisionMath.bitLengthOfInt(pq.length) - 1;
			colsB = (n + jb - 1) / jb;
			sb = colsB - 1;
		}
		//取两者中较大的迭代次数
		int s = (sa > sb) ? sa : sb;
		// The result starts as the identity (0, 0) with Z=1. The first doubling leaves it
		// unchanged because X is zero.
		LongArrayUtil.copy(field.getZero(), r.getX());
		LongArrayUtil.copy(field.getZero(), r.getY());
		LongArrayUtil.copy(field.getOne(), r.getZ());
		//逐位迭代
		for (int i = s; i >= 0; i--)
		{
			// The double comes before the digit is added, so each digit or column enters with its
			// proper weight.
			addAssign(r, r);//倍点
			if (p != null)
			{
				addDigit(r, a, pp, colsA, ja, digits1, oddPoints1, i);
			}
			if (q != null)
			{
				addDigit(r, b, pq, colsB, jb, digits2, oddPoints2, i);
			}
		}
		// A single inversion at the end converts the result to affine coordinates.
		normalizeInto(r);//标准化点
		//清除中间值
		Utils.clean(digits1);
		Utils.clean(digits2);
		Utils.clean(workB);
		Utils.clean(workC);
		Utils.clean(workD);
		Utils.clean(workE);
		Utils.clean(workF);
		Utils.clean(workG);
		Utils.clean(workH);
	}

	/**
	 * 计算奇数倍点 P, 3P, ..., 15P
	 *
	 * @param p      第一点
	 * @param points 长度为8的结果数组
	 */
	private void precomputeOdd(AffinePoint p, AffinePoint[] points)
	{
		//tempPoint = 2P
		LongArrayUtil.copy(p.getX(), tempPoint.getX());
		LongArrayUtil.copy(p.getY(), tempPoint.getY());
		addAssign(tempPoint, tempPoint);
		normalizeInto(tempPoint);
		LongArrayUtil.copy(p.getX(), points[0].getX());
		LongArrayUtil.copy(p.getY(), points[0].getY());
		for (int i = 1; i < 8; i++)
		{
			mixedAdd(points[i - 1], tempPoint, 1, points[i]);
		}
		//归一化其余各点
		buildPrecomputation(points, 1, 7, precompLimbs);
	}

	/**
	 * 处理当前位的加法
	 *
	 * @param r        当前点
	 * @param d        因子
	 * @param operands 可选的预计算点
	 * @param bl       预计算表的列数
	 * @param len      窗口宽度
	 * @param enc      有符号编码的因子
	 * @param ops      奇数倍点表
	 * @param i        当前处理位序号
	 */
	private void addDigit(AffinePoint r, int[] d, AffinePoint[] operands, int bl, int len, int[] enc, AffinePoint[] ops, int i)
	{
		if (operands != null)
		{
			if (i < bl)
			{
				//从因子中按列间隔取出窗口各位，组成表下标
				int index = 0, bits = d.length - 1;
				// The window bits of one table index lie a column width apart: row k of column i
				// is bit i + k*bl of the scalar. For example, bl=41, len=4, i=3 starts at bit 126,
				// then reads bits 85, 44 and 3.
				int j = i + (len - 1) * bl;
				// Skip rows whose bit lies beyond the scalar's words, so a short scalar reads as
				// zeros there.
				while ((j >>> 5) > bits)
					j = j - bl;
				while (j >= 0)
				{
					// Words are taken from the end of the array, so d[d.length-1] holds bits
					// 0..31. The shift by j only uses j mod 32 as an int shift, which picks the
					// bit within that word.
					index = (index << 1) | ((d[bits - (j >>> 5)]) >>> j) & 1;
					j = j - bl;
				}
				mixedAdd(r, operands[index], 1, r);
			}
		}
		else
		{//处理带符号因子编码
			if (enc[i] > 0)
			{
				// Only odd digits reach here. Digit e selects entry (e-1)/2, so 7 uses ops[3],
				// which holds 7P.
				mixedAdd(r, ops[(enc[i] - 1) >> 1], 1, r);
			}
			else if (enc[i] < 0)
			{
				// A negative digit adds the negated table point. On this curve -(x, y) is (x,
				// x+y), which mixedAdd applies when sgn is -1.
				mixedAdd(r, ops[(-enc[i] - 1) >> 1], -1, r);
			}
		}
	}

	/**
	 * 为点构造预计算表
	 *
	 * @param p   基点
	 * @param omg window width
	 * @return 大小为 2^omg 的预计算表
	 */
	public final AffinePoint[] precomputeWindows(AffinePoint p, int omg)
	{
		AffinePoint tmp;
		AffinePoint[] pcm = new AffinePoint[omg - 1];
		AffinePoint[] pre = new AffinePoint[1 << omg];
		//每列的位数
		int n = field.getBitLength()[0];
		// The scalar is cut into omg rows of key bits each, so key = ceil(n/omg). For n=163 and
		// omg=4, key is 41.
		int key = (n + omg - 1) / omg;
		//计算 2^(key*i) 倍点
		tmp = new AffinePoint(p.getX(), p.getY());
		// pcm[i] ends as 2^(key*(i+1)) * p, the weight of row i+1.
		for (int i = 0; i < omg - 1; i++)
		{
			for (int j = 0; j < key; j++)
			{
				addAssign(tmp, tmp);
			}
			pcm[i] = new AffinePoint(tmp.getX(), tmp.getY(), tmp.getZ());
		}
		long[][] zs = new long[pcm.length][wordCount];
		buildPrecomputation(pcm, 0, pcm.length, zs);
		// Entry 0 is the identity. mixedAdd returns the other operand unchanged when given it, so
		// index 0 adds nothing.
		pre[0] = new AffinePoint(field.getZero(), field.getZero());
		pre[1] = new AffinePoint(p.getX(), p.getY());
		//按2的幂依次填写表项
		for (int i = 1; i < omg; i++)
		{
			// Entry base|j adds row i's multiple to entry j. Bit k of the index therefore selects
			// 2^(key*k) * p, and pre[5] is p + 2^(2*key) * p.
			int base = (1 << i);
			tmp = pcm[i - 1];
			for (int j = 0; j < base; j++)
			{
				pre[base | j] = new AffinePoint(field.getZero(), field.getZero());
				mixedAdd(pre[j], tmp, 1, pre[base | j]);
			}
		}
		//归一化表项
		zs = new long[pre.length - 2][wordCount];
		// Entries 0 and 1 are already affine, so only entries 2 onward are normalized.
		buildPrecomputation(pre, 2, pre.length - 2, zs);

		return pre;
	}

	/**
	 * 编码预计算点数组（仿射坐标）
	 *
	 * @param pre 预计算点数组
	 * @return 除第0项外各点的 x、y 坐标依次排列的字节数组
	 */
	public final byte[] encodePrecomputation(AffinePoint[] pre)
	{
		int n = (field.getBitLength()[0] + 7) >> 3;
		int c, k;
		// Entries 1..len-1 each take two coordinates of n bytes. With 16 entries and n=21 this
		// gives 15*2*21 = 630 bytes.
		byte[] r = new byte[n * ((pre.length << 1) - 2)];
		c = 0;
		for (int i = 1; i < pre.length; i++)
		{
			AffinePoint p = pre[i];
			//输出两个坐标
			byte[] x = LongArrayUtil.toBytes(p.getX(), n);
			System.arraycopy(x, 0, r, c, n);
			k = c + n;
			byte[] y = LongArrayUtil.toBytes(p.getY(), n);
			System.arraycopy(y, 0, r, k, n);
			c = k + n;
		}
		return r;
	}

	/**
	 * 从字节数组解码预计算点数组
	 * （encodePrecomputation 的反向转换）
	 *
	 * @param dat 编码预计算点数组
	 * @return 点预计算阵列
	 * @throws IllegalArgumentException 如果编码数据的长度无效
	 */
	public final AffinePoint[] decodePrecomputation(byte[] dat)
	{
		int n = (field.getBitLength()[0] + 7) >> 3;
		// The data holds k-1 points. Its bit length gives sz, so 15 points give sz=4 and k=16.
		int k, sz = MultiPrecisionMath.bitLengthOfInt(dat.length / (n << 1));
		// sz from 2 to 21 allows tables of 4 up to 2^21 entries.
		if ((dat.length % (n << 1) != 0) || ((sz < 2) || (sz > 21)))
			throw new IllegalArgumentException("illegal size of precomputations");
		else
			k = 1 << sz;
		AffinePoint[] pre = new AffinePoint[k];
		byte[] xy = new byte[n];
		pre[0] = new AffinePoint(field.getZero(), field.getZero());
		int c = 0;
		for (int i = 1; i < k; i++)
		{
			//解码两个坐标
			System.arraycopy(dat, c, xy, 0, n);
			long[] x = LongArrayUtil.fromBytes(xy, wordCount);
			int p = c + n;
			System.arraycopy(dat, p, xy, 0, n);
			long[] y = LongArrayUtil.fromBytes(xy, wordCount);
			c = p + n;
			//添加点
			pre[i] = new AffinePoint(x, y);
		}
		return pre;
	}
}
