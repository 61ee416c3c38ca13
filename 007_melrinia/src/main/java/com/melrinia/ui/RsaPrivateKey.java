package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.MultiPrecisionMath;
import com.melrinia.security.core.Utils;

public final class RsaPrivateKey {
    private final int[] privateExponent;

    
    //////////////////////////////////////////////////////////////
    // конструкторы
    //////////////////////////////////////////////////////////////
    

    ///
    /// Создает личный ключ из закодированного значения.
    /// <p>
    /// @param params параметры кривой
    /// <p>
    /// @param encodedPrivateExponent значение личного ключа, преобразованное
    ///     в массив байт в big-endian представлении
    /// <p>
    /// @throws [IllegalArgumentException] если значимая длина массива байт
    ///     больше допустимой или не выполнено условие 0 < d < q
    /// 
    public RsaPrivateKey(GOST3410ECParams params, byte[] encodedPrivateExponent) {
        int[] n = params.getOrder();
        // The exponent is widened to the word length of the order n, which is the bound it is
        // compared to.
        int[] d = ByteCodec2.bytesToInts(encodedPrivateExponent, n.length);
        
        // Accepts only 0 < d < n, encoded in no more bytes than the curve length.
        if( !(Utils.byteLength(encodedPrivateExponent) <= GOST3410ECParams.getNbyte())
        		|| MultiPrecisionMath.bitLength(d) == 0
        		|| MultiPrecisionMath.compareMagnitude(d, n) >= 0) {
        	
        	// обязательно до выбрасывания исключения!!!
        	ByteCodec2.clearArray(d);
        	throw new IllegalArgumentException("condition 0 < d < q is not met");
        }
        
        this.params = params;
        privateExponent = d;
    }

    
    //////////////////////////////////////////////////////////////
    // видимо-закрытые методы
    //////////////////////////////////////////////////////////////
    

    //
    // создает ключ из уже подготовленного значения без проверок
    // 
    RsaPrivateKey(GOST3410ECParams params, int[] privateExponent) {
        this.params = params;
        this.privateExponent = privateExponent;
    }
    
    
    //////////////////////////////////////////////////////////////
    // общедоступные методы
    //////////////////////////////////////////////////////////////

    
    ///
    /// Возвращает представление личного ключа как массив байт в формате
    /// big-endian.
    /// <p>
    /// @returns результат кодирования личного ключа как массив байт
    /// <p>
    /// @throws [IllegalStateException] если значение ключа отсутствует
    /// 
    public byte[] getEncoded() {
    	if (privateExponent == null)
    		throw new IllegalStateException("key was deallocated");
        // Always encodes to the fixed curve length, padding to GOST3410ECParams.getNbyte().
        return ByteCodec2.intsToBytes(privateExponent, GOST3410ECParams.getNbyte());
    }
    
    
    ///
    /// Возвращает параметры кривой, на которой задан ключ.
    /// <p>
    /// @returns параметры кривой
    /// 
    public GOST3410ECParams getParams() {
        return params;
    }
    
    
    ///
    /// Затирает значение личного ключа.
    ///
    public void destroy() {
    	// Overwrites the array in place. The field still refers to it afterwards.
    	ByteCodec2.clearArray(privateExponent);
    }
    
    
    //////////////////////////////////////////////////////////////
    // видимо-закрытые методы
    //////////////////////////////////////////////////////////////
    
    
    //
    // Возвращает значение закрытого ключа как массив int.
    //
    int[] getPrivateExponentInts() {
    	if (privateExponent == null)
    		throw new IllegalStateException("key was deallocated");
        // Returns the internal array, not a copy. Changes to it change the key.
        return privateExponent;
    }

    
    //////////////////////////////////////////////////////////////
    // поля
    //////////////////////////////////////////////////////////////

    
    ///
    /// Параметры кривой.
    /// 
    private final GOST3410ECParams params;
}
