package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.PublicKey;
import java.util.Arrays;

/** Базовый класс для реализации открытого ключа. */
public abstract class AbstractPublicKey implements PublicKey
{   private EcPublicKey data;

    /** Конструктор */
    public AbstractPublicKey(EcPublicKey data)
    {   this.data = data;
    }
    
    /** Конструктор */
    public AbstractPublicKey(GOST3410ECParams algorithm, byte[] a)
    {   this.data = new EcPublicKey(algorithm, a);
    }

    /** Конструктор */
    public AbstractPublicKey(GOST3410ECParams algorithm, byte[] x, 
            byte[] y)
    {   this.data = new EcPublicKey(algorithm, x, y);
    }

    /** Получить данные публичного ключа */
    public EcPublicKey getKeyData()
    {   return data;
    }

    /** Получить данные публичного ключа в сыром формате */
    public byte[] getRawKey()
    {   return data.getCompressed();
    }

    /** Получить первую составляющую публичного ключа */
    public byte[] getModulus()
    {   return data.getEncodedX();
    }

    /** Получить вторую составляющую публичного ключа */
    public byte[] getExponent()
    {   return data.getEncodedY();
    }

    /** Получить данные об алгоритме публичного ключа */
    public GOST3410ECParams getAlgorithm()
    {   return data.getCurve();
    }

    /** Получить публичный ключ в закодированном формате */
    public byte[] getEncoded()
    {   byte[] x0 = getModulus();
        // Modulus bytes followed by exponent bytes, with no length prefix. Example: 32 + 32 gives
        // 64 bytes.
        byte[] y0 = getExponent();
        byte[] result = new byte[x0.length + y0.length];
        System.arraycopy(x0, 0, result, 0, x0.length);
        System.arraycopy(y0, 0, result, x0.length, y0.length);
        return result;
    }
    
    /** Сравнить с другим объектом */
    @Override
    public boolean equals(Object obj)
    {   if (this == obj) 
            return true;
        else if (!(obj instanceof AbstractPublicKey))
            return false;
            
        // Two keys are equal when the algorithm and both components match byte for byte. The
        // concrete subclass is not compared.
        EcPublicKey data1 = ((AbstractPublicKey) obj).getKeyData();
        return data1.getCurve().equals(data.getCurve()) 
                && ParamCodec.equals(data1.getEncodedX(), data.getEncodedX()) 
                && ParamCodec.equals(data1.getEncodedY(), data.getEncodedY());
    }

    /** Получить хэш-код объекта */
    @Override
    public int hashCode()
    {   return 31 * Arrays.hashCode(data.getEncodedX()) 
                + Arrays.hashCode(data.getEncodedY());
    }
}
