package com.melrinia.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.harver.core.UpdateService;
import com.melrinia.ui.ResponseSink;
import com.melrinia.util.XmlElement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Queued requests whose processing throws still answer the one who queued them. */
class TransportTest {

    @Test
    void aRequestWhoseTransportFailsReachesItsConsumerAsAnError() throws Exception {
        Transport transport = new Transport() {
            protected Response doRequest(Request req) throws Exception { throw new Exception("no connection"); }
            public void destroyEngine() {}
            public void startEngine() {}
            public String[] getProtocols() { return new String[0]; }
            public void addServices(Properties prop) {}
            public void addService(String uid, String href, String desc) {}
            public void addServicesContentsTypes(Properties p) {}
            public Enumeration getServices() { return new Hashtable().keys(); }
            public void init(XmlElement config, Hashtable params) {}
            public String getIntName() { return "failing"; }
        };
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        transport.setDaemon(true);
        transport.start();
        transport.queueRequest(new Consumer() {
            public String getName() { return "caller"; }
            public void push(Object data) { answers.add(data); }
        }, "SYNCHRONIZER", new Properties(), null);
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer instanceof Response && ((Response) answer).data instanceof Exception, "answer: " + answer);
    }

    @Test
    void aRequestTheUpdateServiceCannotServeReachesItsSinkAsAnError() throws Exception {
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        UpdateService service = new UpdateService();
        service.setDaemon(true);
        service.start();
        service.enqueue(new ResponseSink() {
            public void push(Object data) { answers.add(data); }
            public String getName() { return "caller"; }
        }, "CHECK_UPDATE", new Properties(), null);
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer instanceof Response && ((Response) answer).data instanceof IllegalArgumentException, "answer: " + answer);
    }
}
