package com.melrinia.security.file.melrinia;

import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Mac;
import com.melrinia.security.gepard.RndGen;
import com.melrinia.security.gepard.Utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Шифрование/расшифрование структуры информации о закрытом ключе
 */
final class KeystoreCodec
{
    /** Размер хидера, модифицировать при изменении структуры хидера */
    static final int HEADER_SIZE = 8 + 32 + 32;
    /** Минимальный размер закрытого ключа (пустой, то есть без тела) */
    static final int MIN_FILE_SIZE = 32 + HEADER_SIZE + 4 + 4;

    /**
     * Не позволяем создавать класс
     */
    private KeystoreCodec()
    {
        super();
    }

    /**
     * Проверка корректность пароля
     * 
     * @param data
     * @param password
     * @return
     */
    static boolean isPasswordValid(byte[] data, byte[] password)
    {
        try
        {
            // A length too short for a header gives null and a bad MAC gives IOException, so both
            // count as a wrong password.
            return readHeader(data, new String(password).toCharArray()) != null;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Чтение хедера закрытого ключа
     * 
     * @param buffer
     * @param password
     * @return
     * @throws IOException
     */
    private static KeyMaterial readHeader(byte[] buffer, char[] password) throws IOException
    {
        KeyMaterial keyMtrl;
        byte[] header;
        byte[] macTag;
        int ptr;
        // Проверка длины хранилища
        if (buffer.length < (32 + HEADER_SIZE + 4))
        {
            return null;
        }
        // Выделение соли из буфера
        ptr = 0;
        byte[] salt = new byte[32];
        System.arraycopy(buffer, ptr, salt, 0, salt.length);
        ptr += salt.length;

        keyMtrl = new KeyMaterial(salt, password);
        // Direction 1 decrypts; the header is the random key material that protects the body.
        header = applyOfb(buffer, ptr, HEADER_SIZE, 1, keyMtrl);
        KeyMaterial headerKeyMtrl = new KeyMaterial(header);
        ptr += header.length;

        macTag = new byte[4];
        System.arraycopy(buffer, ptr, macTag, 0, macTag.length);
        ptr += macTag.length;
        // Проверка mac-а (на ключе, выработанном из пароля)
        byte[] hMac = computeMac(header, 0, header.length, keyMtrl);
        if (!Utils.equals(hMac, macTag))
        {
            throw new IOException("Header checksum error");
        }

        return headerKeyMtrl;
    }

    /**
     * Расшифрование тела закрытого ключа
     * 
     * @param encodedBuf
     * @param password
     * @return
     * @throws IOException
     */
    static byte[] decryptBody(byte[] encodedBuf, byte[] password) throws IOException
    {
        // The header is checked first, so a bad password reports a checksum error, not a length
        // error.
        KeyMaterial keyMaterial = readHeader(encodedBuf, new String(password).toCharArray());
        // Проверка длины
        if (encodedBuf.length <= MIN_FILE_SIZE)
        {
            throw new IOException("Not keystore");
        }
        int ptr = 32 + HEADER_SIZE + 4;
        // Выгрузка body
        byte[] body = applyOfb(encodedBuf, ptr, (encodedBuf.length - 4) - ptr, 1, keyMaterial);
        ptr += body.length;
        // Получение MAC тела
        byte[] macTag = new byte[4];
        System.arraycopy(encodedBuf, encodedBuf.length - 4, macTag, 0, macTag.length);
        // Проверка mac-а
        byte[] hMac = computeMac(body, 0, body.length, keyMaterial);
        if (!Utils.equals(hMac, macTag))
        {
            throw new IOException("Body checksum error");
        }
        return body;
    }

    /**
     * Запись контейнера в поток, используя пароль
     * 
     * @param os
     * @param content
     * @param password
     * @throws IOException
     */
    static void writeKeystore(OutputStream os, byte[] content, byte[] password) throws IOException
    {
        RndGen rnd = CryptoFactory.getInstance().getRndGenerator();
        // Генерация соли
        byte[] salt = new byte[32];
        byte[] encHdr;
        rnd.nextBytes(salt);
        byte[] mac;

        // The password only protects the header; the body is encrypted with random key material
        // stored in that header.
        KeyMaterial keyMaterial = new KeyMaterial(salt, new String(password).toCharArray());
        KeyMaterial keyMaterialHeader = new KeyMaterial(rnd);
        // Сохранение соли
        os.write(salt);
        // Подготовка и сохранение header
        encHdr = keyMaterialHeader.toBytes();
        // Шифрование хедера
        byte[] encoded = applyOfb(encHdr, 0, encHdr.length, 0, keyMaterial);
        os.write(encoded);
        // Вычисление MAC для хедера
        mac = computeMac(encHdr, 0, encHdr.length, keyMaterial);
        os.write(mac);
        // Шифрование тела закрытого ключа
        encoded = applyOfb(content, 0, content.length, 0, keyMaterialHeader);
        // Запись тела закрытого ключа
        os.write(encoded);
        // Вычисление MAC для тела
        mac = computeMac(content, 0, content.length, keyMaterialHeader);
        os.write(mac);
        os.flush();
    }

    /**
     * Шифрование/расшифрование
     * 
     * @param data
     * @param offset
     * @param len
     * @param direction
     * @param keyMaterial
     * @return
     */
    private static byte[] applyOfb(byte[] data, int offset, int len, int direction, KeyMaterial keyMaterial)
    {
        Cipher ofb = CryptoFactory.getInstance().getCipherOFB();
        ofb.init(direction, keyMaterial.getEncKey(), keyMaterial.getIv());
        return ofb.crypt(data, offset, len);
    }

    /**
     * Вычисление MAC (первые 4 байта)
     * 
     * @param data
     * @param offset
     * @param len
     * @param keyMaterial
     * @return
     */
    private static byte[] computeMac(byte[] data, int offset, int len, KeyMaterial keyMaterial)
    {
        // Нулевой IV
        byte[] iv = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        Mac mac = CryptoFactory.getInstance().getMacEngine();
        mac.init(keyMaterial.getMacKey(), iv);
        mac.update(data, offset, len);
        byte[] fullMac = mac.doFinal();
        byte[] macTag = new byte[4];
        // Only the first 4 bytes of the MAC are stored and compared.
        System.arraycopy(fullMac, 0, macTag, 0, macTag.length);
        return macTag;
    }

}
