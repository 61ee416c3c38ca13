/*
 * Sends results down an open stream as gzip-compressed content that follows a plain response
 * header. The first onResult call writes the header uncompressed, then replaces out with a
 * GZIPOutputStream wrapper and sends a content-type block. Every call then turns a ServiceResponse
 * carrying an ActionRecord, or a String, into DefaultContent and writes it with the configured
 * encoding. closeStream flushes and closes whatever stream out refers to at that moment.
 */
package com.melrinia.util;

import com.melrinia.net.protocol.IBTPResponseHeader;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.UnicodeContent;
import com.melrinia.sinker.ActionRecord;
import com.melrinia.sinker.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Class used to send data via open stream.
 */
public class GzipStreamConsumer implements ResultHandler {
	private OutputStream out;
	private IBTPResponseHeader header;
	private String contentType;
	private String encoding;
	/**
	 * Set after the first onResult even when writing the header failed, so the header is tried at
	 * most once.
	 */
	boolean headersWritten;
	/**
	 * Constructor to set output stream data.
	 * @param out OutputStream
	 * @param contentType String
	 * @param encoding String
	 */
	public GzipStreamConsumer(OutputStream out,String contentType,String encoding) {

		this.out = out;
		this.contentType = contentType;
		this.encoding = encoding;
		header = new IBTPResponseHeader();
	}
	
	private void writeHeaders() throws IOException{
		header.set("Content-Type","list");
		header.setResponseStatus(0, "");
		header.set("Format", "gzip");
		header.setEncoding(encoding);
		header.writeTo(out);
		// The flush must come before wrapping so the header bytes go out uncompressed; every later
		// write passes through the gzip wrapper.
		out.flush();
		out = new GZIPOutputStream(out);
	}
	
	public void closeStream(){
		try{
			out.flush();
			// After the headers are sent, out is the gzip wrapper, so closing it writes the gzip
			// trailer and closes the underlying stream as well.
			out.close();
		}catch(IOException e){
			Handler.writeLog("[ProxyConsumer] : Ошибка при закрытии потока.",e);
		}
	}	
	/**
	 * @see ResultHandler#onResult(Object)
	 */
	@Override
	public void onResult(Object result) {
		
		if(!headersWritten){
			try{
				writeHeaders();
				UnicodeContent uni = new UnicodeContent();
				uni.add("CT", contentType);
				uni.writeTo(out);
			}catch(IOException e){
				Handler.writeLog("[ProxyConsumer] : Ошибка при отправки заголовка", e);
			}
			headersWritten = true;
		}
		DefaultContent data = null;
		// A ServiceResponse whose data is not an ActionRecord leaves data null, so only a flush
		// follows.
		if(result instanceof ServiceResponse){
			Object payload = ((ServiceResponse) result).data;
			if(payload instanceof ActionRecord){
				data = ((ActionRecord)payload).toDefaultContent();
			}
		}else if(result instanceof String){
			data = new DefaultContent("");
			data.set("DATA", (String) result);
		}else{
			Handler.writeLog("[ProxyConsumer] : Тип данных " 
			                       + result.getClass().getName()
			                       + " не поддерживается");
			// By this point the header has already been sent.
			throw new RuntimeException("[ProxyConsumer] : Тип данных " 
			                     + result.getClass().getName()
			                     + " не поддерживается");
		}
		
		try{
			if(data!=null){
				data.writeTo(out,encoding);
			}
			out.flush();
		}catch(IOException e){
			Handler.writeLog("[ProxyConsumer] : Ошибка при отправки данных",e);
		}
	}

	/**
	 * Returns the consumer name (ProxyConsumer).
	 */
	@Override
	public String getName() {
		return "ProxyConsumer";
	}

}
