/*
 * Runs as a thread that reads records from an input stream and hands them to a consumer. run sends
 * data only to a SingleChannelConsumer. Whatever happens, it then closes the stream, disconnects
 * the connection and tells the listener that work is finished. The consumer is claimed under an
 * owner token, buffered while records arrive, then flushed and released. getAll reads the
 * remaining records into an enumerator without using any consumer.
 */
package com.melrinia.service;

import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.util.ArrayEnumerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Класс, управляющий входящим потоком данных.
 * Задача класса - принимать данные из потока и пересылать их потребителям
 */

public class PushChannelController extends Thread{
	
	private Consumer consumer;
	private Consumer listener;
	private InputStream in;
	private IBTPConnection conn;
	
	public PushChannelController(){
	    super("pcc");
	}
	
	public PushChannelController(InputStream in, IBTPConnection conn, Consumer consumer) throws Exception	{
		super("pcc");
		this.in=in;
		this.conn=conn;			
		this.consumer=consumer;
	}
	
	/**
	 * Установка слушателя события окончания обработки потоков
	 * @param con
	 * @throws Exception
	 */
	public void setListener(Consumer con) throws Exception {
		this.listener=con;			
	}				
	
	protected Consumer getListener() {
		return listener;
	}				
	
	public synchronized void registerConsumer(Consumer cons){
	    consumer=cons;
	}
	
	public Consumer getConsumer(){
	    return this.consumer;
	}
			
	public void run(){		    
		try{
			// Any other consumer type gets no records, but the finally block still closes the
			// stream and fires the finish event.
			if (consumer instanceof SingleChannelConsumer) {
				pushSingleChannel((SingleChannelConsumer)consumer);				
			}
		}catch(Exception e){
		    e.printStackTrace();		    		    		
		}finally {
			// Cleanup errors are swallowed so that the finish notification below is still sent.
			try{
				in.close();
				conn.disconnect();				
			} catch(Exception e){
			}
			fireWorkFinished();
		}
	}		
	
	/**
	 * запускает оповещение о конечном этапе работы
	 */
	protected void fireWorkFinished(){		    		
		if (getListener()!=null) {				
			// The listener gets a Response with uid "USER", the consumer itself as data, and
			// content type "table".
			getListener().push(new Response("USER",getConsumer(),"table"));
		}
	}
	
	/****************single channel****************/
	
	private void pushSingleChannel(SingleChannelConsumer cons) throws IOException{
		DefaultContent content;
		int counter=0;			
		// The owner token comes from this controller's hashCode, so pushes from different
		// controllers carry different tags.
		String owner = Integer.toString(this.hashCode());
		
		// If setOwner refuses the claim, nothing is read here, and run still closes the stream
		// afterwards.
		if (!cons.setOwner(owner)) return;
		cons.push("D\tq\t",owner);
		try{
			cons.prepareBuffer();
			if ((content=DefaultContent.createFrom(in,"Cp1251"))!=null) {
				// Both a null record and one with zero keys end the stream.
				while ((content!=null)&&(content.getNumKeys() != 0)) {
					String id=content.getValue("ID");
					// A record without an ID field is keyed by its zero-based position, so the
					// third such record gets "2".
					cons.altPush(content,id!=null?id:Integer.toString(counter),owner);
					counter++;
					content=DefaultContent.createFrom(in,"Cp1251");
				}
			}
		}finally{
			// Flushing and releasing happen even when a read throws, so the consumer is not left
			// claimed by this owner.
			cons.flushBuffer();
			cons.release(owner);
		}
		
	}
	
	/**
	 * Uses the same end-of-stream rule as pushSingleChannel and keeps records in arrival order.
	 */
	public ArrayEnumerator getAll() throws IOException{
		Vector v=new Vector();
		Object[] elements;
		DefaultContent content=DefaultContent.createFrom(in,"Cp1251");			
		while ((content!=null)&&(content.getNumKeys() != 0)){
			v.addElement(content);
			content=DefaultContent.createFrom(in,"Cp1251");			
		}
		elements=new Object[v.size()];
		v.copyInto(elements);
		return new ArrayEnumerator(elements);			
	}
}
