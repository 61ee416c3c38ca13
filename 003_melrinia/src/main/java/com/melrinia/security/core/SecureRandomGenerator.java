/*
 * Fills a caller's buffer with bytes that are the XOR of operating-system seed bytes and bits
 * drawn from timing jitter. Jitter comes from rounds of 200 timing samples: nanoTime around reads
 * of scattered pool positions if it can be found by reflection, or else counts of yields or of
 * spin steps until the millisecond clock moves. Each round ranks the order of its samples as a
 * permutation and keeps the rank's low bits. The pool is allocated at the start of each fillBytes
 * and dropped at its end, and the static cursor is shared by every instance.
 */
package com.melrinia.security.core;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Random;

final public class SecureRandomGenerator implements RandomBytesFiller
{
	/**
	 * Holds memoryBudget/4 ints, so 16 MB gives 4,194,304 entries; the samplers index it, so it
	 * must be allocated before collectJitterBits runs.
	 */
	private int[] pool; //memory touched while measuring timing
	
	private static int memoryBudget; 

	/**
	 * A null or unlisted os.arch value gets the 80 MB budget.
	 */
	static
	{
		//memory budget depends on the architecture
		String architecture = System.getProperty("os.arch");

		if(architecture!=null)
		{

			if (architecture.equals("x86") || architecture.equals("i386")
				|| architecture.equals("i486") || architecture.equals("i586") 
				|| architecture.equals("i686")
				|| architecture.equals("x86_64") 
				|| architecture.equalsIgnoreCase("amd64") 
				|| architecture.equalsIgnoreCase("em64t"))
			{
				memoryBudget = 16*1024*1024; //16 MB for x86 and x86-64 architectures
			}
			else
			{
				memoryBudget = 20*4*1024*1024; //80 MB for other architectures
			}
		}
		else
		{
			memoryBudget = 20*4*1024*1024;
		}
	}
	

	/**
	 * Every update takes it modulo memoryBudget/4, so it stays a valid pool index.
	 */
	private static int cursor=0;
	/**
	 * The 0x200 positions are picked before timing starts, so the rng calls stay outside the
	 * measured interval.
	 */
	private int[] cursorTrail;
	private int accumulator;
	private Random rng;
	/**
	 * Found by reflection; if the lookup throws it stays null and collectJitterBits uses the
	 * millisecond samplers.
	 */
	private Method nanoTimeMethod;


	public SecureRandomGenerator()
	{
		pool = null;
		cursorTrail = new int[0x200];
		accumulator = 0;
		rng = new Random();

		// Java ME is detected by a system property and Android by the presence of
		// android.app.Activity; both throw.
		if (System.getProperty("microedition.configuration")!=null)
		{
			throw new RuntimeException("SecureRNG is not supported for mobile platforms");
		}

		boolean isAndroid=false;
		try
		{
			Class.forName("android.app.Activity");
			isAndroid=true;
		} catch (ClassNotFoundException e) { }
		
		if (isAndroid)
		{
			throw new RuntimeException("SecureRNG is not supported for mobile platforms");
		}
		
		try
		{
			Class<?> cls = Class.forName("java.lang.System");

			nanoTimeMethod=cls.getMethod("nanoTime");
		} 
		catch (Throwable th)
		{ 
			nanoTimeMethod=null;	
		}
	}
	
	/**
	 * An OutOfMemoryError from the pool allocation is rethrown as RuntimeException; each output
	 * byte ends as seed byte XOR jitter byte.
	 */
	public final void fillBytes(byte[] buffer) 
	{
		try
		{
			if (pool==null)
			{
				pool = new int[memoryBudget/4];
			}
		} 
		catch (OutOfMemoryError e)
		{
			throw new RuntimeException("Out of memory");
		}
		
	
		byte tmp[] = new byte[buffer.length];
		
		for(int i=0; i<buffer.length;i++)
		{
			buffer[i] = 0;
		}

		readSystemSeed(tmp);
		
		for(int i=0; i<buffer.length;i++)
		{
			buffer[i] ^= tmp[i];
		}
		
		// These counters steer the sampler choice in collectJitterBits, so they restart for every
		// call; fallbackCount starts at 1.
		spinSamples=0;
		spinMillis=0;
		yieldSamples=0;
		yieldMillis=0;
		fallbackCount=1;
		
		collectJitterBits(tmp);
		
		for(int i=0; i<buffer.length;i++)
		{
			buffer[i] ^= tmp[i];
		}
		
		Utils.clean(tmp);
		
		pool = null;
		
		System.gc();
	}
	
	//collects seed bytes from the operating system into tmp
	private static void readSystemSeed(byte[] tmp)
	{
		byte[] tmpIO = new byte[tmp.length];
		
		for(int i=0; i<tmp.length;i++)
		{
			tmp[i] = 0;
		}
		
		//random use /dev/random and /dev/urandom
		try
		{
			FileInputStream inp = new FileInputStream("/dev/random");
			int len = inp.read(tmpIO, 0, tmpIO.length);
			for(int i=0; i<len;i++)
			{
				tmp[i] ^= tmpIO[i];
			}	

			inp.close();

			inp = new FileInputStream("/dev/urandom");

			// read may return fewer bytes than asked, so /dev/urandom fills the rest starting at
			// offset len.
			inp.read(tmpIO, len, tmpIO.length-len);

			for(int i=len; i<tmp.length;i++)
			{
				tmp[i] ^= tmpIO[i];
			}

			inp.close();

		} catch (Throwable e)
		{
			//if failed, just ignore
		}

		//try to use java entropy generator
		try
		{		
			Class<?> cls = Class.forName("sun.security.provider.NativeSeedGenerator");

			Constructor<?> constr = cls.getDeclaredConstructor();

			constr.setAccessible(true);
			Object obj = constr.newInstance();
			
			// getSeedBytes fills tmpIO, which is then XORed over the whole of tmp.
			Method meth = cls.getDeclaredMethod("getSeedBytes", Class.forName("java.lang.Object"));
			
			meth.setAccessible(true);
			
			Object buffer=tmpIO;
			
			meth.invoke(obj, new Object[] {buffer});

			for(int i=0; i<tmp.length;i++)
			{
				tmp[i] ^= tmpIO[i];
			}

		} catch (Throwable e)
		{

		}
		
		Utils.clean(tmpIO);
	}

		
	//measures in nanoseconds how long reading random pool positions takes
	private long sampleNanoTiming()
	{
		long ret=0;
		
		//pick random pool positions to read
		for(int i=0; i<0x200; i++)
		{
			// The step is 0x200 times a value below memoryBudget/2048, so it spans the whole pool
			// in multiples of 512 ints; with 16 MB, randomBelow(8192) gives steps up to 4,193,792
			// before the modulo by 4,194,304.
			cursor = (cursor + 0x200*randomBelow(memoryBudget/2048))%(memoryBudget/4);
			cursorTrail[i] = cursor;
		}
		
		try
		{
			// Only the 512 pool reads lie between the two timer calls; if the call throws, the
			// trace is printed and ret is returned as last set.
			ret = (Long)nanoTimeMethod.invoke(null);
			
			for(int i=0; i<0x200; i++)
			{
				accumulator += pool[cursorTrail[i]];
			}
			
			ret = (Long)nanoTimeMethod.invoke(null) - ret;
			
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	//uniformly distributed value in [0, n)
	private int randomBelow(int n)
    {
        if(n<=0)
        {
            throw new IllegalArgumentException("n must be positive");
        }
        
        int bits;
        int test;
        
        // For a power of two the top bits of a 31-bit draw are scaled: (n*x)>>31 with x below 2^31
        // is always below n.
        if((n&-n)==n)  
        {
            return (int)((n * (long)(rng.nextInt() & 0x7fffffff)) >> 31);
        }

        do
        {
            bits = rng.nextInt() & 0x7fffffff;
            test = bits%n;
            
        } while(bits - test + (n-1) < 0);
        
        return test;
    }

	int fallbackCount; 
	  	
	private int yieldMillis;
	private int yieldSamples;

	private int spinMillis;
	private int spinSamples;

   	/**
   	 * Counts yield loops while a JitterThread runs; the elapsed milliseconds are summed so the
   	 * average cost can be compared with the spin sampler.
   	 */
   	private long sampleYieldJitter()
	{
		long ret = 0;
		long tm = System.currentTimeMillis();
		
		//count yields while a helper thread is running
		JitterThread th = new JitterThread(this);

		th.start();
		
		while (th.isAlive())
		{
			ret++;
			Thread.yield();
		}
		
		yieldMillis+=System.currentTimeMillis()-tm;
		yieldSamples++;
		
		return ret;
	}

   	/**
   	 * Counts steps, each flipping the low bit of one pool entry, until currentTimeMillis changes.
   	 */
   	private long sampleSpinJitter()
	{	
		long ret = 0;
		long tm = System.currentTimeMillis();
		
		while (System.currentTimeMillis() == tm)
		{
			pool[cursor] ^= 1;

			ret++;
			cursor = (cursor + 0x200*randomBelow(memoryBudget/2048))%(memoryBudget/4);
		}
		
		spinMillis+=System.currentTimeMillis()-tm;
		spinSamples++;
		
		return ret;
	}
	
    private void collectJitterBits(byte[] r)
	{
		
		//we extract 8N bits from N bytes of output
		int resultBytes = r.length;
		
		long[] svals = new long[200];
		
		int counter = 0;
		
		byte[] ps = new byte[800];
		
		// Rounds repeat until resultBytes*8 bits are set; a round can add zero bits.
		while (counter < resultBytes*8)
		{
			for (int i=0; i<200;i++)
			{
				long tm =0;
				
				//uses the nanosecond timer if available, otherwise
				//counts the work done until the millisecond timer changes
				if (nanoTimeMethod!=null)
				{
					tm = sampleNanoTiming();
				}
				else
				{

					// The first ten samples use yields, then spin until four spin samples exist,
					// then whichever has the lower average milliseconds per sample, with yields
					// chosen on a tie; a yield count under 2048 is replaced by a spin sample.
					if (yieldSamples<10)
					{
						tm = sampleYieldJitter();
						
						if (tm<2048)
						{
							fallbackCount++;
							tm = sampleSpinJitter();
						}
					}
					else
					{
						if (spinSamples<4)
						{
							tm = sampleSpinJitter();
						}
						else
						{
							double a = spinMillis/spinSamples;
							double b = yieldMillis/yieldSamples;
	
							if (b<=a)
							{
								tm = sampleYieldJitter();

								if (tm<2048)
								{
									fallbackCount++;
									tm = sampleSpinJitter();
								}
							}
							else
							{
								tm = sampleSpinJitter();
							}
						}

					}

				}

				
				svals[i] = tm;
			}

			{
				long[] svals1=svals;
				byte[] xs=ps;
				
				byte mat[] = xs;
				long data[] = svals1;
	
				//ranks the permutation of the samples (Lehmer code)
				
				int numberWords = data.length;
				int[] a = new int[numberWords]; //rank of the permutation
				int[] cq = new int[numberWords]; //number of distinct permutations
				int[] output = new int[numberWords];

				long[] sorted = new long[data.length];

				int l = 0; //number of unique elements
				
				//create listing of unique elements
				for(int i=0; i<data.length; i++)
				{
					sorted[l] = data[i];

					for(int j=0; j<l; j++)
					{
						if(sorted[l] == data[j])
						{
							l--;
							break;
						}
					}

					l++;
				}

				long[] sorted2 = new long[l];

				java.lang.System.arraycopy(sorted, 0, sorted2, 0, l);

				Utils.clean(sorted);

				sorted = sorted2;

				int[] rem1 = new int[data.length];

				//rank of each element among the unique values
				for(int i=0; i<data.length; i++)
				{
					rem1[i] = 0;

					for(int j=0; j<sorted.length; j++)
					{
						if(data[i]>=sorted[j])
						{
							rem1[i]++;
						}
					}
				}

				int[] quo = new int[data.length];

				//count occurrences of each rank
				for(int i=0; i<data.length; i++)
				{
					// quo[r-1] counts the samples whose rank value rem1 equals r.
					quo[rem1[i]-1]++;
				}

				MultiPrecisionMath msl = new MultiPrecisionMath(data.length);

				//compute n!
				int[] mul = new int[2*rem1.length];
				// factorialWords returns words with the most significant first; the 200-word
				// factorial goes into indices 200 to 399 of the 400-word buffer, leaving the upper
				// words zero.
				java.lang.System.arraycopy(factorialWords(rem1.length), 0, mul, rem1.length, rem1.length);

				//divide by the factorial of each duplicity
				for(int i=0; i<data.length; i++)
				{
					int[] rem2 = factorialWords(quo[i]);
					msl.divideWords(mul, rem2, mul, null);
					Utils.clean(rem2);
				} 

				//mul now holds the number of distinct permutations

				//copy final numerator to cq
				int[] struc1 = mul;
				int[] struc = cq;
				System.arraycopy(struc1, rem1.length, struc, 0, rem1.length);

				int[] factorial = new int[rem1.length];
				int[] b = new int[rem1.length];

				for(int i=0; i<data.length;  i++)
				{
					a[i] = 0;
					b[i] = mul[i+rem1.length];
				}

				// Each step adds b*sub1/len to the rank a, then sets b to b*sub2/len, the
				// permutation count of the remaining samples. For ranks 3,1,2: with b=6 and len=3
				// it adds 6*2/3=4 and b becomes 2; next it adds 0, giving rank 4, the fifth of six
				// orders.
				for(int i=0; i<data.length-1;i++)
				{
					int sub1 = 0; //sum of duplicity prefix
					for(int j=0; j<rem1[i]-1; j++)
					{
						sub1 += quo[j];
					}

					int sub2 = quo[rem1[i]-1];
					quo[rem1[i]-1]--;
					int len = data.length - i;

					scaleAndAdd(msl, b, sub1, len, factorial);
					msl.addInto(a, factorial, a);	
					scaleAndAdd(msl, b, sub2, len, b);
				}

				Utils.clean(sorted);
				Utils.clean(rem1);
				Utils.clean(quo);
				Utils.clean(mul);
				Utils.clean(factorial);
				Utils.clean(b);

				int[] input = cq;

				int inputLen = a.length;

				int expLen = MultiPrecisionMath.bitLength(input);
				System.arraycopy(a,0,output,0,inputLen);

				//number of usable bits: highest bit set in the count and clear in the rank
				int rem = 0;

				// The highest bit set in the count cq but clear in the rank is forced on, and rem
				// becomes its index. With count 6 (110) and rank 4 (100), bit 1 is chosen and rem
				// is 1.
				for(int i=expLen-1; i>0; i--)
				{
					if(MultiPrecisionMath.testBit(input, i) == 1 && MultiPrecisionMath.testBit(output, i) == 0)
					{
						MultiPrecisionMath.setBit(output, i);
						rem = i;
						break;
					}
				}

				// The loop stops above bit 0, so when no bit qualifies nothing from this round is
				// used.
				if (rem == 0)
				{
					for(int i=0; i<inputLen;i++)
					{
						output[i] = 0;
					}
				}

				// Each of the 200 words becomes four bytes with its low byte first, taken from the
				// last word backwards, filling all 800 bytes of ps.
				for(int i=0; i<inputLen*4; i++)
				{
					mat[i] = (byte)(output[inputLen-1-i/4]>>(8*(i%4)));
				}

				Utils.clean(a);
				Utils.clean(cq);
				Utils.clean(output);

				// Bits past the requested length are dropped.
				for(int i=0; i<rem; i++)
				{
					if (counter+i<resultBytes*8)
					{
						Utils.setBit(r, counter+i, Utils.getBit(ps, i));				
					}
				}
				
				counter+=rem;
			}
		}
		
		Utils.clean(svals);
		Utils.clean(ps);
	}
	
	/**
	 * For n at least 1 the result has n words, enough because n! < 2^(32n); for n=0 it is the
	 * single word 1.
	 */
	private static int[] factorialWords(int n)
	{
		long carry = 0;		

		if(n == 0)
		{
			int[] a = new int[1];
			a[0] = 1;
			return a;
		}

		int[] words = new int[n];
		words[n - 1] = 1;

		for(int fact = 2; fact <= n; fact++)
		{
			for(int i = n - 1; i >= 0; i--)
			{
				long prod = fact * (words[i] & 0xFFFFFFFFL);

				prod += carry;
				words[i] = (int)prod;
				carry = (prod >> 32);
			}
		}

		return words;
	}
	
	/**
	 * Writes p times sc into the less significant half of a double-width buffer, with the overflow
	 * word just above it; r is set to offset as a one-word value, both are passed to divideWords,
	 * and the less significant half of the result is copied back into r.
	 */
	private static void scaleAndAdd(MultiPrecisionMath msl, int[] p, int sc, int offset, int[] r)
	{
		int[] rem1 = new int[p.length*2];

		int carry=0;

		for( int i=p.length-1; i>=0; i-- )
		{
			long prod = (p[i] & 0xFFFFFFFFL) * sc;

			prod += carry & 0xFFFFFFFFL;
			rem1[p.length+i] = (int)prod;
			carry = (int)(prod >> 32);
		}

		rem1[p.length-1]=carry;


		for( int i=p.length-2; i>=0; i-- )
		{
			r[i] = 0;
		}

		r[p.length-1] = offset;

		msl.divideWords(rem1, r, rem1, null);
		System.arraycopy(rem1, p.length, r, 0, p.length);

		Utils.clean(rem1);
	}
}
