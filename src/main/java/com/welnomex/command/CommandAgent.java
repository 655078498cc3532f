package com.welnomex.command;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent's GPS requests. Each thread keeps the tokens of the requests open on it, innermost
 * last; a request opened inside another keeps its token, so the token follows the call chain.
 */
public class CommandAgent {

    private static final AtomicInteger NEXT_TOKEN = new AtomicInteger(1);

    private static final ThreadLocal<Deque<Integer>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Opens a client request: a fresh token, or the current one inside another request. */
    public static void startGpsRequest() {
        Integer current = OPEN.get().peekLast();
        open(current == null ? NEXT_TOKEN.getAndIncrement() : current, "started");
    }

    /** Opens a server request under the caller's token. */
    public static void connectGpsRequest(int token) {
        open(token, "connected");
    }

    /** Closes the server request that connectGpsRequest(token) opened on this thread. */
    public static void completeGpsRequest(int token) {
        OPEN.get().removeLastOccurrence(token);
        print("completed", token);
    }

    /** Closes the innermost request on this thread. */
    public static void endGpsRequest() {
        print("ended", OPEN.get().pollLast());
    }

    /** The current token, most significant byte first; null outside any request. */
    public static byte[] getGpsToken() {
        Integer current = OPEN.get().peekLast();
        return current == null ? null : ByteBuffer.allocate(4).putInt(current).array();
    }

    private static void open(int token, String what) {
        OPEN.get().addLast(token);
        print(what, token);
    }

    private static void print(String what, Integer token) {
        System.out.println("GPS request " + what + ", token:" + token + " thread:" + Thread.currentThread().getName());
    }
}
