/*
 * Calls TokenEcho servants through three ORBs in one JVM: an instrumented server, an instrumented
 * client and a client without the interceptor. Each servant's reply holds the token it saw, which
 * shows when a GPS token crossed the call. The probe is switched on per test through a system
 * property and cleared after each test, while the ORBs are shared by all tests.
 */
package com.welnomex.was.orbinterpretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnomex.command.CommandAgent;
import com.welnomex.example.Example;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ServerRequest;
import org.omg.PortableServer.POAHelper;

class InterceptorTest {

    static ORB server;
    static ORB client;
    static ORB plainClient;
    static org.omg.CORBA.Object local;

    @BeforeAll
    static void startOrbs() throws Exception {
        server = Example.startOrb(true);
        client = Example.startOrb(true);
        // Started without the initializer property, so its requests go through no interceptor.
        plainClient = Example.startOrb(false);
        local = Example.serve(server);
    }

    @AfterAll
    static void stopOrbs() {
        plainClient.destroy();
        client.destroy();
        server.destroy();
    }

    @AfterEach
    void probeOff() {
        // ProbeSystem reads this property at each call, so clearing it here keeps one test's
        // setting out of the next.
        System.clearProperty("com.welnomex.probe.enabled");
    }

    static int tokenSeen(ORB from, org.omg.CORBA.Object target) {
        // The reference is stringified by the server ORB and resolved in the given ORB, so the
        // call leaves from that ORB; the reply has the form "x token:N", where N is 0 when the
        // servant's thread held no token.
        String reply = Example.call(from.string_to_object(server.object_to_string(target)), "x");
        assertTrue(reply.startsWith("x token:"), reply);
        return Integer.parseInt(reply.substring("x token:".length()));
    }

    static String printed(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With autoflush, each println reaches the buffer at once; the finally block restores
        // System.out even if the job throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void remoteCallsCarryOneTokenEach() {
        System.setProperty("com.welnomex.probe.enabled", "true");
        int first = tokenSeen(client, local);
        int second = tokenSeen(client, local);
        assertNotEquals(0, first);
        assertNotEquals(0, second);
        assertNotEquals(first, second);
        // The calling thread must be left without a token once the call returns.
        assertNull(CommandAgent.getGpsToken());
    }

    /** A servant that makes a local call on its own thread before it answers. */
    static class LocalCaller extends Example.TokenEcho {
        public void invoke(ServerRequest request) {
            // This nested call runs on the servant's thread before the outer reply is built.
            Example.call(local, "nested");
            super.invoke(request);
        }
    }

    @Test
    void serverRequestEndsAfterItsOwnLocalCall() throws Exception {
        System.setProperty("com.welnomex.probe.enabled", "true");
        // Activated in the same root POA as local; serve already activated its POA manager.
        org.omg.CORBA.Object caller = POAHelper.narrow(server.resolve_initial_references("RootPOA"))
                .servant_to_reference(new LocalCaller());
        int[] token = new int[1];
        String out = printed(() -> token[0] = tokenSeen(client, caller));
        assertNotEquals(0, token[0]);
        // The trailing space pins the exact token, so "token:12" cannot pass for token 1.
        assertTrue(out.contains("GPS request completed, token:" + token[0] + " "), out);
        assertTrue(out.contains("IIOP server request finished:"), out);
    }

    @Test
    void localCallCarriesNoToken() {
        System.setProperty("com.welnomex.probe.enabled", "true");
        // The server ORB calls its own reference, and the servant reports 0.
        assertEquals("x token:0", Example.call(local, "x"));
        assertNull(CommandAgent.getGpsToken());
    }

    @Test
    void probeOffCarriesNoToken() {
        // With the property cleared, ProbeSystem.isProbeEnabled gives false, and the servant
        // reports 0.
        assertEquals(0, tokenSeen(client, local));
    }

    @Test
    void callerWithoutInterceptorIsNotTracked() {
        System.setProperty("com.welnomex.probe.enabled", "true");
        // Even with the probe on, a call from the uninstrumented client reaches the servant with
        // 0.
        assertEquals(0, tokenSeen(plainClient, local));
    }

    @Test
    void tracingLogsEntryAndExit() {
        System.setProperty("com.welnomex.probe.enabled", "true");
        List<String> lines = new ArrayList<String>();
        Handler handler = new Handler() {
            public synchronized void publish(LogRecord record) {
                lines.add(record.getSourceMethodName() + " " + record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger trace = Logger.getLogger(Interceptor.TRACE_COMPONENT);
        trace.addHandler(handler);
        // FINE matches LogLevel.DEBUG_MIN, the level that isLogging checks on this logger.
        trace.setLevel(Level.FINE);
        try {
            tokenSeen(client, local);
        } finally {
            // A null level makes the logger inherit its parent's level again.
            trace.setLevel(null);
            trace.removeHandler(handler);
        }
        // Locks on the handler, as publish does, because records may come from ORB threads.
        synchronized (handler) {
            assertTrue(lines.contains("send_request(String className,String methodName) ENTRY"), lines.toString());
            assertTrue(lines.contains("send_request(String className,String methodName) RETURN"), lines.toString());
            assertTrue(lines.contains("handleReceiveRequest(ServerRequestInfo ri) ENTRY"), lines.toString());
            assertTrue(lines.contains("handleReceiveRequest(ServerRequestInfo ri) RETURN"), lines.toString());
        }
    }

    @Test
    void mainPrintsPackedTokens() {
        String out = printed(() -> Interceptor.main(new String[0]));
        // lines() splits on any line terminator, so the check holds with either separator.
        assertEquals(List.of("0", "80", "128"), out.lines().toList());
    }

    @Test
    void serverRequestHooksPrintWhatFinished() {
        String out = printed(() -> {
            Interceptor.beforeIIOP_ServerRequest("A", "m");
            Interceptor.afterIIOP_ServerRequest("A", "m");
            // This second after-hook has no matching before-hook, so the test expects the
            // no-request line from it.
            Interceptor.afterIIOP_ServerRequest("A", "m");
        });
        List<String> lines = out.lines().toList();
        assertTrue(lines.get(0).startsWith("IIOP server request finished:A.m thread:"), out);
        assertTrue(lines.get(1).startsWith("no IIOP server request in progress"), out);
    }
}
