/*
 * Times RMI/IIOP requests per thread: each start call stores a Class.method name and a start time
 * in the client or the server slot, and the matching finish call takes that entry out and prints
 * its duration in milliseconds. The two slots are independent, so a client call made while a
 * server request is in progress on the same thread leaves the server entry alone.
 */
package com.welnomex.probe;

/**
 * Keeps, per thread, the RMI/IIOP client request and the server request in progress, apart from
 * each other, and prints how long each took when it finishes.
 */
public class ThreadManager {

    private static final ThreadLocal<Request> CLIENT = new ThreadLocal<Request>();
    private static final ThreadLocal<Request> SERVER = new ThreadLocal<Request>();

    private record Request(String name, long start) {
    }

    /**
     * A second start before a finish overwrites the first entry, so only the latest one is timed.
     */
    public static void startIIOPClientRequest(String className, String methodName) {
        CLIENT.set(new Request(className + "." + methodName, System.currentTimeMillis()));
    }

    public static void startIIOPServerRequest(String className, String methodName) {
        SERVER.set(new Request(className + "." + methodName, System.currentTimeMillis()));
    }

    public static void finishIIOPClientRequest() {
        finish(CLIENT, "client");
    }

    public static void finishIIOPServerRequest() {
        finish(SERVER, "server");
    }

    private static void finish(ThreadLocal<Request> requests, String kind) {
        Request request = requests.get();
        // The slot is cleared before printing, so a repeated finish, or one on a thread that never
        // started, prints the no-request line.
        requests.remove();
        if (request == null) {
            System.out.println("no IIOP " + kind + " request in progress, thread:" + Thread.currentThread().getName());
        } else {
            System.out.println("IIOP " + kind + " request finished:" + request.name() + " thread:"
                    + Thread.currentThread().getName() + " took(ms):" + (System.currentTimeMillis() - request.start()));
        }
    }
}
