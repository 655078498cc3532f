/*
 * Checks CommandAgent's per-thread token stack: a top-level start draws a fresh nonzero token, a
 * nested start reuses the current one, and connect and complete push and remove a caller's token.
 */
package com.welnomex.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class CommandAgentTest {

    /**
     * Reads the four token bytes big-endian; outside any request getGpsToken is null and
     * ByteBuffer.wrap throws NullPointerException.
     */
    static int current() {
        return ByteBuffer.wrap(CommandAgent.getGpsToken()).getInt();
    }

    @Test
    void tokensFollowTheRequestsOpenOnTheThread() {
        assertNull(CommandAgent.getGpsToken());
        CommandAgent.startGpsRequest();
        int first = current();
        CommandAgent.endGpsRequest();
        assertNull(CommandAgent.getGpsToken());
        CommandAgent.startGpsRequest();
        int second = current();
        assertNotEquals(0, first);
        assertNotEquals(0, second);
        assertNotEquals(first, second);

        CommandAgent.startGpsRequest();
        assertEquals(second, current());
        CommandAgent.endGpsRequest();
        assertEquals(second, current());
        CommandAgent.endGpsRequest();
        assertNull(CommandAgent.getGpsToken());

        CommandAgent.connectGpsRequest(256);
        // 256 is 0x00000100, so its bytes, most significant first, are 0, 0, 1, 0.
        assertArrayEquals(new byte[]{0, 0, 1, 0}, CommandAgent.getGpsToken());
        CommandAgent.startGpsRequest();
        assertEquals(256, current());
        CommandAgent.endGpsRequest();
        // endGpsRequest popped only the nested start, so 256 stays open until completeGpsRequest
        // removes it.
        CommandAgent.completeGpsRequest(256);
        assertNull(CommandAgent.getGpsToken());
    }
}
