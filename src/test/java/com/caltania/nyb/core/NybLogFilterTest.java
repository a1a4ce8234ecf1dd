/*
 * Feeds lines one by one to NybLogFilter and checks what accept returns. A kept line comes back
 * with a newline, a dropped line as null, and a budget edge as a marker text. The first
 * constructor argument is the size budget and the second the tail allowed past it.
 */
package com.caltania.nyb.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The debug log filter: SEH noise, dispatch_exception blocks by code, and the size cap with its tail. */
public class NybLogFilterTest {
    @Test
    public void sehNoiseIsDroppedWithoutUsingTheBudget() {
        NybLogFilter f = new NybLogFilter(100, 0);
        assertNull(f.accept("0024:trace:seh:RtlUnwindEx frame"));
        assertNull(f.accept("0024:trace:seh:other trace"));
        String fault = "0024:trace:seh:handle_syscall_fault";
        assertEquals(fault + "\n", f.accept(fault));
        // The fault line costs 35 plus its newline, so this line fills the 100 exactly and still
        // passes; the two dropped seh lines cost nothing.
        String rest = "x".repeat(100 - fault.length() - 2);
        assertEquals(rest + "\n", f.accept(rest));
        assertEquals(2, f.getDroppedLines());
    }

    @Test
    public void dispatchBlocksFollowTheirCodePerTracer() {
        NybLogFilter f = new NybLogFilter(10_000, 0);
        String d = ":trace:seh:dispatch_exception";
        // Blocks are tracked per tracer, the digits before the first colon: code E06D7363 drops
        // 0024's block with its indented register lines, while 0030 passes, and a new code reopens
        // 0024.
        assertEquals("0024" + d + " first\n", f.accept("0024" + d + " first"));
        assertNull(f.accept("0024" + d + " code=E06D7363 flags=1"));
        assertNull(f.accept("0024" + d + "  rax=1"));
        assertEquals("0030" + d + " code=c0000005\n", f.accept("0030" + d + " code=c0000005"));
        assertEquals("0030" + d + "  rip=2\n", f.accept("0030" + d + "  rip=2"));
        assertEquals("0024" + d + " code=c0000005\n", f.accept("0024" + d + " code=c0000005"));
        assertEquals("0024" + d + "  rax=3\n", f.accept("0024" + d + "  rax=3"));
    }

    @Test
    public void pastTheCapOnlyImportantLinesPassUntilTheTailIsFull() {
        // The first marker is 80 characters and counts toward the tail.
        NybLogFilter f = new NybLogFilter(20, 80 + 7);
        assertEquals("0123456789\n", f.accept("0123456789"));
        String marker = f.accept("abcdefghij");
        assertEquals(80, marker.length());
        assertTrue(marker.contains("only error and crash lines are saved"));
        assertNull(f.accept("more plain"));
        assertEquals("err: x\n", f.accept("err: x"));
        assertEquals("BOX64 y\n", f.accept("BOX64 y"));
        assertTrue(f.accept("Fatal!").contains("log size limit reached"));
        assertNull(f.accept("err: z"));
        assertEquals(4, f.getDroppedLines());
    }
}
