/*
 * Collects Command objects under string ids and sends them together as a single Transaction
 * request, then indexes the commands that come back by their ids. Each addRequest overload builds
 * or takes a Command, fills its properties and payload, and appends it to the ordered requests
 * list; fillPayload turns the payload into content according to its runtime class. execute must
 * follow the adds: it sends the whole list under the fixed id "TRANSACTION" with the batch name
 * and transport parameters. On success it refreshes responses and resultsByName; on failure it
 * stores the Throwable for getError.
 */
package com.melrinia.ui;

import com.melrinia.util.transaction.Command;

import com.melrinia.document.DocumentContent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Формирование групповых запросов и выполнение их.
 *
 */
public class BatchRequest
{
    private String url;
    private String name;
    /**
     * Maps each id to its command; adding a second command with the same id replaces the map
     * entry, while the requests vector keeps both.
     */
    private Hashtable requestsByName;
    private Hashtable resultsByName;
    private Vector requests;
    /**
     * Null until the first execute; each execute starts it as an empty vector and replaces it with
     * the returned vector only on success.
     */
    private Vector responses;
    /**
     * Set only when the transaction result is a Throwable; a later successful execute leaves it as
     * it was.
     */
    private Throwable error;
    private String charset;
    /**
     * Supplies the suffix for generated ids: the first command added without an id gets "TR_ID_0",
     * the next "TR_ID_1".
     */
    private int tagCounter;
    /**
     * Created on the first addProperty call and merged into the transport parameters last, so its
     * keys override URL, Format and Content-Type.
     */
    private Properties extraProperties;

    public BatchRequest(String name, String url)
    {
        this.url = url;
        this.name = name;
        // Default encoding for String payloads in fillPayload.
        charset = "Cp1251";
        requestsByName = new Hashtable();
        requests = new Vector();
    }

    public void addRequest(String id, Command command)
    {
        // The id is set on the command before it is used as the map key, so the key and getId()
        // agree.
        command.setId(id == null ? ("TR_ID_" + tagCounter++) : id);
        requestsByName.put(command.getId(), command);
        requests.addElement(command);
    }

    public void addRequest(String id, String type, Properties params, DocumentContent content)
    {
        Command command = new Command(type);

        if(params != null)
        {
            // propertyNames also returns keys that exist only in the defaults of params, so those
            // values are copied too.
            Enumeration en = params.propertyNames();
            while( en.hasMoreElements() )
            {
                String key = (String) en.nextElement();
                command.setProperty(key, params.getProperty(key));
            }
        }

        fillPayload(command, content);
        addRequest(id, command);
    }

    /**
     * Payload classes not listed below, including null, add no content; a Vector is unpacked
     * element by element in order, and nested vectors recurse.
     */
    private void fillPayload(Command command, Object content)
    {
        if( content instanceof KeyValueContent)
        {
            command.addContent((KeyValueContent) content);
        }
        else if( content instanceof DocumentContent)
        {
            KeyValueContent kv = ((DocumentContent) content).getHeaders();
            EncodedText et = new EncodedText();
            // Only the header fields travel: each one except "Content-Type" is copied into the
            // EncodedText.
            for( int i = 0; i < kv.getCount(); i++ )
            {
                if(!"Content-Type".equals(kv.getKey(i)))
                {
                    et.putField(kv.getKey(i), kv.getString(i));
                }
            }
            command.addContent(et);
        }
        else if( content instanceof File)
        {
            ResourceHolder rh = new ResourceHolder((File) content, null);
            command.addContent(rh);
        }
        else if( content instanceof String)
        {
            try
            {
                // A null charset falls back to Cp1251; an unknown charset name surfaces as
                // IllegalArgumentException carrying the encoding error message.
                ResourceHolder rh = new ResourceHolder(((String) content).getBytes(charset == null ? "Cp1251" : charset), null);
                command.addContent(rh);
            }
            catch (UnsupportedEncodingException ex)
            {
                throw new IllegalArgumentException(ex.getMessage());
            }
        }
        else if(content instanceof Vector)
        {
            Vector v = (Vector) content;
            for(int i = 0; i < v.size(); i++)
            {
                fillPayload(command, v.elementAt(i));
            }
        }
    }

    public void addRequest(String id, String type, Properties params, Object content)
    {
        Command command = new Command(type);

        if(params != null)
        {
            Enumeration en = params.propertyNames();
            while( en.hasMoreElements() )
            {
                String key = (String) en.nextElement();
                command.setProperty(key, params.getProperty(key));
            }
        }

        fillPayload(command, content);
        addRequest(id, command);
    }

    /**
     * Передача сформированого группового запроса на сервер
     * @param resposeSink - слушатель, вызываемый по окончании приема ответа
     * @return True - если ответ получен, False - если транспорт завершен с ошибкой
     */
    public boolean execute(ResponseSink resposeSink)
    {
        // Locks on the requests vector so two execute calls on one batch cannot overlap;
        // addRequest takes no lock.
        synchronized(requests)
        {
            // Fresh containers each run, so after a failed run getResponses returns an empty
            // vector and getResultsByName an empty table.
            responses = new Vector();
            resultsByName = new Hashtable();
            Properties params = new Properties();
            // URL is sent only when it holds non-whitespace text.
            if(url != null && url.trim().length() > 0)
            {
                params.put("URL", url);
            }
            params.put("Format", "gzip");
            params.put("Content-Type", "command");

            if(extraProperties != null)
            {
                params.putAll(extraProperties);
            }

            Transaction transaction = new Transaction();
            // The whole batch goes as one request, its payload being the requests vector in the
            // order the commands were added.
            transaction.addRequest("TRANSACTION", name, params, requests);
            Hashtable results = transaction.execute(resposeSink);
            Object object = results.get("TRANSACTION");
            // A Throwable means transport failure and a Vector means success; any other result,
            // including null, falls through to return false without setting error.
            if(object instanceof Throwable)
            {
                error = (Throwable) object;
                return false;
            }
            else if(object instanceof Vector)
            {
                Vector v = (Vector) object;

                for(int i = 0; i < v.size(); i++)
                {
                    // Every returned element is cast to Command; elements with a null id stay in
                    // responses but get no entry in resultsByName.
                    String id = ((Command) v.elementAt(i)).getId();
                    if(id != null)
                    {
                        resultsByName.put(id, v.elementAt(i));
                    }
                }
                responses = v;
                return true;
            }
        }
        return false;
    }

    public Throwable getError()
    {
        return error;
    }

    /**
     * Ответ на отправленый групповой запрос
     * @return Vector
     */
    public Vector getResponses()
    {
        return responses;
    }

    /**
     * Имя группового запроса
     * @return String
     */
    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Поиск результата по его идентификатору
     * @return Hashtable
     */
    public Hashtable getResultsByName()
    {
        return resultsByName;
    }

    /**
     * Кодировка строкового содержимого запроса
     * @return String
     */
    public String getCharset()
    {
        return charset;
    }

    /**
     * Установка кодировки строкового содержимого запроса
     * @param charset String
     */
    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    /**
     * Установка дополнительного параметра транспорта
     * @param key String
     * @param value String
     */
    public void addProperty(String key, String value)
    {
        if(extraProperties == null)
        {
            extraProperties = new Properties();
        }
        // Repeating a key replaces its earlier value.
        extraProperties.setProperty(key, value);
    }
}
