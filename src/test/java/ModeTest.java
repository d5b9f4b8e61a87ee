/*
 * Tests the Chord, Random and Fibonacci modes. chooseCell and clickSpeed work out panel
 * coordinates from the panels' current sizes, so they rely on start having waited for panel2 to
 * grow past h2a. Pressing Play (btn32) starts the thread p.th. Each test reads that thread right
 * after the click, presses btn32 again to stop it, and joins it before checking that nothing
 * sounds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModeTest extends PianoHarness {

	/** Presses cell (column, row) of the chord grid drawn below the keyboard. */
	void chooseCell(int column, int row) throws Exception {
		// Columns share the width left after a 10-pixel margin on each side; rows share half the
		// height below the keyboard, less 20. With width 780, w = 95, and column 4 is centred at
		// 10 + 380 + 47 = 437.
		int w = (p.panel2.getWidth() - 20) / 8, h = ((p.panel2.getHeight() - p.h2a) / 2 - 20) / 4;
		mouse(p.panel2, MouseEvent.MOUSE_PRESSED, 10 + w * column + w / 2, p.h2a + 10 + h * row + h / 2);
	}

	/** Clicks the speed bar of the staff panel at the given fraction of its height, or beside it. */
	void clickSpeed(int beside, double fraction) throws Exception {
		// The bar runs from h/20 below two thirds of the height down to h/20 above the bottom;
		// with h = 300 that is 215 to 285.
		int w = p.panel5.getWidth(), h = p.panel5.getHeight(), top = h * 2 / 3 + h / 20, bottom = h - h / 20;
		// beside moves the click sideways from the bar's centre line; fraction 0 is the top of the
		// bar and 1 the bottom.
		mouse(p.panel5, MouseEvent.MOUSE_CLICKED, w / 2 + beside, (int) (top + (bottom - top) * fraction));
	}

	@Test
	void chordSoundsAllItsTones() throws Exception {
		start("Chord");
		chooseCell(4, 1); // m7
		type('v'); // D4
		// D4 plus 3, 7 and 10 semitones gives 62, 65, 69 and 72.
		assertSounding(62, 65, 69, 72);
		assertText("Dm7", p.tf11);
		chooseCell(0, 0); // the heading: single notes
		type('c');
		assertSounding(60);
	}

	@Test
	void randomPlaysAndDrawsUntilPlayAgain() throws Exception {
		start("Random");
		click(p.btn32);
		Thread th = p.th;
		assertTrue(until(() -> !sounding().isEmpty(), 3000));
		// Random notes must lie from 48 to 84.
		assertTrue(sounding().stream().allMatch(n -> n >= 48 && n <= 84), sounding().toString());
		Point o = p.panel2.getLocationOnScreen();
		// Screen coordinates, because Robot captures the screen; the area is inset 5 pixels from
		// the part of the panel below the keyboard.
		Rectangle below = new Rectangle(o.x + 5, o.y + p.h2a + 5, p.panel2.getWidth() - 10, p.panel2.getHeight() - p.h2a - 10);
		Robot robot = new Robot();
		assertTrue(until(() -> {
			BufferedImage shot = robot.createScreenCapture(below);
			for (int x = 0; x < shot.getWidth(); x++) {
				for (int y = 0; y < shot.getHeight(); y++) {
					if (shot.getRGB(x, y) != Color.WHITE.getRGB()) return true;
				}
			}
			return false;
		}, 3000), "drawn below the keyboard");
		click(p.btn32);
		th.join(3000);
		assertFalse(th.isAlive());
		assertSounding();
	}

	@Test
	void fibonacciPlaysRowFiModTheRange() throws Exception {
		start("Fibonacci");
		clickSpeed(0, 1); // speed 10
		for (int range = 0; range < 2; range++) {
			int r = range;
			edt(() -> p.cb2.setSelectedIndex(r));
			List<Integer> want = new ArrayList<>(), heard = new ArrayList<>();
			// Steps through the Fibonacci numbers 0, 1, 1, 2, 3, 5, 8, ... until ten distinct
			// notes have been collected.
			for (long a = 0, b = 1, c; want.size() < 10; c = a + b, a = b, b = c) {
				// For range 0 the note is 48 + a mod 36, and for range 1 it is 60 + a mod 12. For
				// a = 55 both give 67: 48 + 19, and 60 + 7.
				int note = 48 + (int) (range == 0 ? a % 36 : a % 12 + 12);
				// Only the first time a note appears is kept, the same way heard is built, so the
				// two lists can be compared in order.
				if (!want.contains(note)) want.add(note);
			}
			click(p.btn32);
			Thread th = p.th;
			// Polls every 5 ms, up to 1000 times.
			for (int i = 0; i < 1000 && heard.size() < 10; i++) { // notes in the order first heard
				for (int n : sounding()) {
					if (!heard.contains(n)) heard.add(n);
				}
				Thread.sleep(5);
			}
			click(p.btn32);
			th.join(3000);
			assertEquals(want, heard);
			assertSounding();
		}
	}

	@Test
	void clickOnTheSpeedBarSetsTheSpeed() throws Exception {
		start("Random");
		clickSpeed(0, 0);
		// The top of the bar gives speed 1 and the bottom gives 10.
		assertEquals(1, p.spd, 1e-9);
		clickSpeed(0, 1);
		assertEquals(10, p.spd, 1e-9);
		clickSpeed(20, 0.5);
		// A click 20 pixels beside the centre line leaves the speed at 10.
		assertEquals(10, p.spd, 1e-9);
	}
}
