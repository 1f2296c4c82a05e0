package app.parse;

import static org.junit.Assert.*;

import org.junit.Test;

/** FloatParser's numbers, positions and refusals. */
public class FloatParserRulesTest {
	private final FloatParser p = new FloatParser();

	@Test
	public void readsNumbersWithinTheRange() {
		assertEquals(12.5f, p.parseFloat("12.5", 0, 4), 0);
		assertEquals(0.05f, p.parseFloat("0.05", 0, 4), 1e-7f);
		assertEquals(1200f, p.parseFloat("1200", 0, 4), 0);
		assertEquals(105f, p.parseFloat("105", 0, 3), 0);
		assertEquals(-2.5e3f, p.parseFloat("x-2.5e3,", 1, 8), 0);
		assertEquals(7, p.getPosition());
		assertEquals(3f, p.parseFloat("3em", 0, 3), 0);
		assertEquals(1, p.getPosition());
	}

	@Test
	public void aPointWithoutDigitsAfterItIsNoNumberWhereverItStands() {
		assertTrue(Float.isNaN(p.parseFloat("5.", 0, 2)));
		assertTrue(Float.isNaN(p.parseFloat("-5.", 0, 3)));
		assertTrue(Float.isNaN(p.parseFloat("a 5.", 2, 4)));
		assertTrue(Float.isNaN(p.parseFloat("", 0, 0)));
		assertTrue(Float.isNaN(p.parseFloat("-", 0, 1)));
		assertTrue(Float.isNaN(p.parseFloat("1e", 0, 2)));
		assertTrue(Float.isNaN(p.parseFloat("1e40", 0, 4)));
	}
}
