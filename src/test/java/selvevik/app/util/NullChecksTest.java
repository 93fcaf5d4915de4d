/*
 * Checks that both null checks throw with the expected message and a stack trace whose top frame
 * is the calling method, with no NullChecks frames, and that equal treats two nulls as equal.
 */
package selvevik.app.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class NullChecksTest {

	private void caller(Object arg) {
		NullChecks.checkNotNullParam(arg, "arg");
	}

	@Test
	public void paramCheckNamesTheCallerAndDropsItsOwnFrames() {
		try {
			caller(null);
			fail("no exception");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("method " + getClass().getName() + ".caller, parameter arg"));
			// checkNotNullParam must strip its own frames, so the top frame is caller.
			assertEquals("caller", e.getStackTrace()[0].getMethodName());
			for (StackTraceElement el : e.getStackTrace()) {
				assertNotEquals(NullChecks.class.getName(), el.getClassName());
			}
		}
		// A non-null argument must pass without throwing.
		caller("x");
	}

	@Test
	public void notNullCheckAndEquality() {
		try {
			NullChecks.checkNotNull(null, "value");
			fail("no exception");
		} catch (IllegalStateException e) {
			assertEquals("value must not be null", e.getMessage());
			// Here the top frame is this test method itself, so checkNotNull strips its own frames
			// too.
			assertEquals("notNullCheckAndEquality", e.getStackTrace()[0].getMethodName());
		}
		assertTrue(NullChecks.equal(null, null));
		assertFalse(NullChecks.equal(null, "a"));
		assertTrue(NullChecks.equal("a", "a"));
	}
}
