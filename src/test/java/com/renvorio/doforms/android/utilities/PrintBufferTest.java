/*
 * Checks PrintBuffer as a bounded first-in-first-out queue: next() shows the oldest job without
 * removing it, pop() removes and returns it, and push() refuses jobs once the capacity is reached.
 */
package com.renvorio.doforms.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrintBufferTest {

    @Test
    public void jobsPrintOldestFirstAndLeaveOnlyWhenDone() {
        PrintBuffer<String> b = new PrintBuffer<String>(3);
        b.push("first");
        b.push("second");

        assertEquals("first", b.next());
        assertEquals("first", b.next());
        assertEquals("first", b.pop());
        assertEquals("second", b.next());
        assertEquals("second", b.pop());
        // Once both jobs are popped, next() on the empty buffer returns null rather than throwing.
        assertTrue(b.isEmpty());
        assertNull(b.next());
    }

    @Test
    public void aFullBufferTakesNoMoreJobs() {
        PrintBuffer<String> b = new PrintBuffer<String>(2);
        assertTrue(b.push("a"));
        assertTrue(b.push("b"));
        assertTrue(b.isFull());
        // The third push returns false instead of displacing a queued job.
        assertFalse(b.push("c"));

        b.clear();
        assertTrue(b.isEmpty());
        assertFalse(b.isFull());
    }
}
