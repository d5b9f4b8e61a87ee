/*
 * Tests Piano's keyboard input in Lesson mode through PianoHarness, which passes typed characters
 * and mouse presses straight to the program's own listeners. Most checks read the notes active on
 * channel 0 of the synthesizer, or text fields that are filled when the panel paints. The octave
 * list cb1, key-signature list cb2, instrument list cb3 and slider sl3 are set on the event thread
 * before the next key is typed, so each assertion sees the state they leave.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class KeyboardTest extends PianoHarness {

	@Test
	void typedKeyPlaysAndShowsItsNote() throws Exception {
		start("Lesson");
		type('!'); // in no row of the table
		assertSounding();
		type('c');
		assertSounding(60);
		// The match is exact, including the trailing full-width space after the note name.
		assertText("ド　", p.tf11);
		assertText("262 Hz", p.tf12);
		assertText("60", p.tf13);
		// A space leaves nothing sounding, which ends the held C4.
		type(' ');
		assertSounding();
	}

	@Test
	void clickOnTheDrawnKeyboard() throws Exception {
		start("Lesson");
		// The same x at y 50 falls on the black key drawn over C4, so 61 sounds rather than 60.
		mouse(p.panel2, MouseEvent.MOUSE_PRESSED, 240, 50); // C#4 lies over C4
		assertSounding(61);
		mouse(p.panel2, MouseEvent.MOUSE_PRESSED, 240, 100); // below the black keys
		assertSounding(60);
		mouse(p.panel2, MouseEvent.MOUSE_PRESSED, 620, 140); // 消音
		assertSounding();
	}

	@Test
	void octaveListShiftsTypedKeys() throws Exception {
		start("Lesson");
		type('c');
		edt(() -> p.cb1.setSelectedItem("C5")); // silences the C4 still sounding
		type('c');
		// Choosing C5 moves the same key up one octave: 60 + 12 = 72.
		assertSounding(72);
	}

	@Test
	void keySignatureRaisesItsNotes() throws Exception {
		start("Lesson");
		edt(() -> p.cb2.setSelectedItem("#2個"));
		type('c');
		// With two sharps C is raised a semitone, 60 to 61, and choosing なし gives back 60.
		assertSounding(61);
		edt(() -> p.cb2.setSelectedItem("なし"));
		type('c');
		assertSounding(60);
	}

	@Test
	void sharpOrFlatOffTheTableEndMovesOneOctave() throws Exception {
		start("Lesson");
		edt(() -> p.cb2.setSelectedItem("b6個"));
		type('q'); // the bottom C, flattened: B below it
		// The flattened bottom C is 48 - 1 = 47, and the frequency field follows the flattened
		// note.
		assertSounding(47);
		assertText("123 Hz", p.tf12);
		type('r'); // F3, not flattened, in the chosen octave again
		assertSounding(53);
		edt(() -> p.cb1.setSelectedItem("C1"));
		type('q'); // no octave below C1's: the flat is not applied
		assertSounding(12);
		edt(() -> p.cb1.setSelectedItem("C4"));
		edt(() -> p.cb2.setSelectedItem("#2個"));
		type('@'); // the top C, sharpened
		// The top C is 84, so sharpening it gives 85.
		assertSounding(85);
	}

	@Test
	void instrumentListChangesTheProgram() throws Exception {
		start("Lesson");
		edt(() -> p.cb3.setSelectedIndex(19));
		// Index 19 in the list becomes the program of channel 0.
		assertEquals(19, p.midichs[0].getProgram());
	}

	@Test
	void volumeSliderSetsTheVelocityRecorded() throws Exception {
		start("Lesson");
		edt(() -> p.sl3.setValue(100));
		assertEquals("100", p.tf33.getText());
		click(p.btn31);
		type('c');
		// Column 3 of a record holds the slider's value as the velocity of the first press
		// recorded after REC.
		assertEquals(100, p.recs[0][3]);
	}

	@Test
	void staffDrawsThePlayedNote() throws Exception {
		start("Lesson");
		// The image has the panel's size, so pixel coordinates match what the panel draws.
		BufferedImage img = new BufferedImage(p.panel5.getWidth(), p.panel5.getHeight(), BufferedImage.TYPE_INT_RGB);
		type('c');
		edt(() -> p.panel5.paint(img.getGraphics()));
		assertEquals(Color.GREEN.getRGB(), img.getRGB(70, 80)); // on the ledger line
		type('f'); // C#4
		edt(() -> p.panel5.paint(img.getGraphics()));
		boolean red = false;
		// Scans an 18 x 16 area to the left of the note head for any red pixel.
		for (int x = 45; x < 63; x++) {
			for (int y = 70; y < 86; y++) red |= img.getRGB(x, y) == Color.RED.getRGB();
		}
		assertTrue(red, "a red # left of the head");
	}
}
