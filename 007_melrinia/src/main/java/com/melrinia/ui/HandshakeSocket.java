package com.melrinia.ui;

import com.melrinia.util.EncryptedInputStream;
import com.melrinia.util.OutputCipher;
import com.melrinia.util.PollingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Сокет с рукопожатием и шифрованием входящего и исходящего потоков
 * 
 */
public class HandshakeSocket extends Socket {
    // сессия рукопожатия
    private AbstractTransportSession context;
    // флаг handshake был успешно выполнен
    private volatile boolean handshakeDone = false;
    // guards performHandshake; the socket's own monitor stays free for close()
    private final Object handshakeLock = new Object();
    // выполнять handshake перед первой работой с потоками
    private boolean autoHandshake = true;
    // входящий обработчик с поддержкой расшифровки
    private PollingInputStream decryptedIn;
    // исходящий обработчик с поддержкой шифрации
    private ForwardingOutputStream encryptedOut;
    // входящий поток шифрификации
    private EncryptedInputStream inboundCipher;
    // исходящий поток шифрификации
    private OutputCipher outboundCipher;
    
    /**
     * Спец. конструктор. Только для наследников.
     */
    protected HandshakeSocket() {
        super();
    }
    
    /**
     * @see java.net.Socket
     */
    public HandshakeSocket(String host, int port, CryptoContext tori) 
    throws IOException, UnknownHostException {
        super(host, port);
        initContext(tori, false);
    }
    
    /**
     * @see java.net.Socket
     */    
    public HandshakeSocket(InetAddress address, int port, CryptoContext tori) 
    throws IOException {
        super(address, port);
        initContext(tori, false);        
    }

    /**
     * @see java.net.Socket
     */ 
    public HandshakeSocket(String host, int port, InetAddress localAddr,
            int localPort, CryptoContext tori) throws IOException {
        super(host, port, localAddr, localPort);
        initContext(tori, false);  
    }
    
    /**
     * @see java.net.Socket
     */ 
    public HandshakeSocket(InetAddress address, int port, InetAddress localAddr,
            int localPort, CryptoContext tori) throws IOException {
        super(address, port, localAddr, localPort);
        initContext(tori, false);          
    }

    /**
     * Создать сессию рукопожатия и шифро-контекст для входящего и
     * исходящего потоков.
     */
    void initContext(CryptoContext cipher, boolean isServer)
            throws IOException {
        // Fails fast with an unchecked exception so that no half-initialised socket can be handed
        // out.
        if (cipher == null) {
            throw new IllegalArgumentException("Socket context can't be null");
        }
        // создаем обработчик рукопожатия для нужной стороны
        Object handshaker = null;
        // The handshaker is chosen by class name at run time, so a missing or non-instantiable
        // class only shows up here. Any such failure is turned into an IOException.
        try {
            if (isServer) {
                handshaker = Class.forName("com.melrinia.net.gsl.ServerHandshaker").newInstance();
            } else {
                handshaker = Class.forName("com.melrinia.ui.HandshakeClient").newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(""+e);
        }
        // The cast assumes both handshaker classes extend AbstractTransportSession; otherwise a
        // ClassCastException is thrown from the constructor.
        context = (AbstractTransportSession) handshaker;

        // связываем контекст и сокет
        context.attachConnection(this);
        context.attachProtocol(cipher);

        //создаем входящий поток с поддержкой шифрования
        InputStream in = rawInputStream();
        // Both the cipher stream and the decrypting wrapper read the same raw stream. The wrapper
        // reads it directly until performHandshake redirects it to the cipher, so handshake
        // traffic stays plain.
        inboundCipher = new EncryptedInputStream();
        inboundCipher.setSource(in);
        decryptedIn = new PollingInputStream(in);
       
        // создаем исходящий поток с поддержкой шифрования
        OutputStream out = rawOutputStream();
        outboundCipher = new OutputCipher();
        outboundCipher.setOutputStream(out);
        encryptedOut = new ForwardingOutputStream(out);
    }

    /**
     * Bypasses the overridden getOutputStream, so it never triggers a handshake and never returns
     * the encrypting wrapper.
     */
    OutputStream rawOutputStream() throws IOException {
        return super.getOutputStream();
    }
    
    InputStream rawInputStream() throws IOException {
        return super.getInputStream();
    }
    
    /**
     * @see java.net.Socket
     * @return дешифрирующий входящий поток
     * @throws IOException
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // The first access to either stream runs the handshake while autoHandshake is true. With
        // it off, the caller must call performHandshake, or the wrapper passes plain data.
        if (!handshakeDone && autoHandshake) {
            performHandshake();
        }
        return decryptedIn;
    }

    /**
     * @see java.net.Socket
     * @return исходящий поток с поддержкой шифрификации
     * @throws IOException
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!handshakeDone && autoHandshake) {
            performHandshake();
        }
    
        return encryptedOut;
    }

    /**
     * Разрешить/запреть неявное выполнение рукопажатия при первом доступе
     * к входящему или исходящему потоку.
     */
    public void setAutoHandshake(boolean flag) {
        autoHandshake = flag;
    }

    /**
     * Выполнить рукопажатие сервера с клиентом
     * 
     * @throws IOException невозможно завершить рукопажатие
     */    
    public void performHandshake() throws IOException {
        synchronized (handshakeLock) {
            // Idempotent, so repeated calls and the implicit calls from the stream getters run the
            // handshake only once.
            if (handshakeDone) {
                return;
            }
            context.handshake();
        
            //инициируем объект шифрования сеанса
            inboundCipher.initCipher(context.getServerRandom());
            inboundCipher.initMac(context.getPremasterSecret());
            outboundCipher.setCipherKey(context.getClientRandom());
            outboundCipher.setMacKey(context.getPremasterSecret());
       
            //устанавливаем дешифраторы
            decryptedIn.setSource(inboundCipher);
            encryptedOut.setOut(outboundCipher);
            handshakeDone = true;
        }
    }    
}
