package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Сокет для шифрованной связи между клиентом и сервером. Данные
 * передаются зашифрованными блоками вместе с контрольной суммой (MAC).
 * Ключи согласуются методом startHandshake. При изменении данных в
 * потоке будет выброшено исключение.
 *
 * @see #startHandshake
 */
public class GslSocket extends Socket
{
    private AbstractHandshake handshaker;
    /**
     * Volatile so the stream getters can test it without taking handshakeLock.
     */
    private volatile boolean handshakeDone = false;
    // guards the handshake; the socket's own monitor stays free for close()
    private final Object handshakeLock = new Object();
    private boolean autoHandshake = true;
    
    private GslInputStream input;
    private DelegatingOutputStream output;
    
    private SecureInputStream secureIn;
    private SecureOutputStream secureOut;
    
    protected GslSocket()
    {
        // прийдется вызывать initStreams самому
    }
    
    public GslSocket(String host, int port, SocketContext session)
        throws IOException
    {
        super(host, port);
        initStreams(session, false);
    }
    
    public GslSocket(InetAddress host, int port, SocketContext session)
        throws IOException
    {
        super(host, port);
        initStreams(session, false);
    }
    
    public GslSocket(String host, int port, InetAddress localAddr, int localPort,
                     SocketContext session) throws IOException
    {
        super(host, port, localAddr, localPort);
        initStreams(session, false);
    }
    
    public GslSocket(InetAddress address, int port, InetAddress localAddr,
                     int localPort, SocketContext session) throws IOException
    {
        super(address, port, localAddr, localPort);
        initStreams(session, false);
    }
    
    /**
     * Must run exactly once before the streams are used. input and output first pass bytes
     * straight to the raw socket streams, and startHandshake later switches them to the secure
     * streams.
     */
    void initStreams(SocketContext session, boolean serverEnd) throws IOException
    {
        if (session == null)
        {
            throw new IllegalArgumentException("Socket context can't be null");
        }
        
        InputStream rawIn = null;
        InputStream tempIn = null;
        SecureInputStream sIn = null;
        OutputStream rawOut = null;
        OutputStream tempOut = null;
        SecureOutputStream sOut = null;
        
        // Create handshaker that belong to this socket
        try
        {
            String cn;
            // The handshake class is chosen by its name: ServerHandshaker for the accepting end,
            // Illl1I1 for the client.
            if (serverEnd)
            {
                cn = "com.melrinia.net.gsl.ServerHandshaker";
            }
            else
            {
                cn = "com.melrinia.net.gsl.Illl1I1";
            }
            handshaker =
                (AbstractHandshake)Class.forName(cn).newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("" + e);
        }
        handshaker.attachConnection(this);
        handshaker.setSession(session);
        
        // Prepare streams
        rawIn = getRawInputStream();
        tempIn = rawIn;
        sIn = new SecureInputStream();
        sIn.setSource(tempIn);
        secureIn = sIn;
        input = new GslInputStream(tempIn);
        
        rawOut = getRawOutputStream();
        tempOut = rawOut;
        sOut = new SecureOutputStream();
        sOut.setOutputStream(tempOut);
        secureOut = sOut;
        output = new DelegatingOutputStream(tempOut);
    }
    
    OutputStream getRawOutputStream() throws IOException
    {
        return super.getOutputStream();
    }
    
    InputStream getRawInputStream() throws IOException
    {
        return super.getInputStream();
    }

    /**
     * Возвращает шифрованный поток вывода.
     * @see #startHandshake
     * 
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        if (!handshakeDone && autoHandshake)
        {
            startHandshake();
        }
        
        // The same object is returned before and after the handshake. With autoHandshake off, it
        // writes unencrypted bytes until startHandshake has run.
        return output;
    }
    
    /**
     * Возвращает шифрованный поток ввода.
     * @see #startHandshake 
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        if (!handshakeDone && autoHandshake)
        {
            startHandshake();
        }
        
        return input;
    }

    /**
     * Устанавливает, считывать секретную информацию автоматически при
     * открытии потоков ввода и вывода с помощью getInputStream() и 
     * getOutputStream() или вручную с помощью вызова startHandshake(). 
     * По умолчанию считывание происходит автоматически.
     */
    public void setAutoHandshake(boolean value)
    {
        autoHandshake = value;
    }
    
    /**
     * Начинает процедуру согласования секретной информации о соединении 
     * с сервером. После вызова этого метода можно получать потоки ввода и 
     * вывода с помощью соответствующих getters. Повторный вызов после
     * успешного согласования ничего не делает.
     *
     * @exception IOException - ошибка ввода-вывода или ошибка согласования.
     * @see #getInputStream
     * @see #getOutputStream
     * 
     */
    public void startHandshake() throws IOException
    {
        // Runs under its own lock so close() is not held up by a slow handshake.
        synchronized (handshakeLock)
        {
            if (handshakeDone)
            {
                return;
            }
            
            handshaker.handshake();
            
            // Inbound data is keyed by the server random and outbound by the client random, with
            // both MACs keyed by the master secret. The other end must key its streams the mirror
            // way.
            secureIn.setCipherKey(handshaker.getServerRandom());
            secureIn.setMacKey(handshaker.getMasterSecret());
            secureOut.setCipherKey(handshaker.getClientRandom());
            secureOut.setMacKey(handshaker.getMasterSecret());

            // Instead of special update() method to set new source,
            // the new source is set in delegating streams
            input.setSource(secureIn);
            output.setOutputStream(secureOut);
            // Set last, so if handshake() throws, no stream is swapped and a later call runs the
            // handshake again.
            handshakeDone = true;
        }
    }

}
