/*
 * Tests start-up. Each of the four modes is launched through main with its name as the argument,
 * and the test checks the controls that mode shows and the tables it fills. A second test acts as
 * an applet host: it sets Piano's static fields, gives the applet a stub whose pianotype parameter
 * differs from that field, and checks that the parameter wins.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StartTest extends PianoHarness {

	@ParameterizedTest
	@ValueSource(strings = { "Lesson", "Chord", "Random", "Fibonacci" })
	void mainBuildsEachMode(String mode) throws Exception {
		start(mode);
		// Every mode shows the keyboard, the staff panel and the instrument list.
		assertTrue(p.panel2.isShowing() && p.panel5.isShowing() && p.cb3.isShowing());
		switch (mode) {
		case "Lesson" -> {
			assertTrue(p.btn31.isVisible() && p.btn32.isVisible());
			// Lesson offers 15 key signatures, with なし selected at start.
			assertEquals(15, p.cb2.getItemCount());
			assertEquals("なし", p.cb2.getSelectedItem());
		}
		case "Chord" -> {
			assertFalse(p.btn32.isVisible());
			assertEquals("m7", p.chordName[11][0]);
			// Row 11 of chord starts with 4, followed by the intervals 0, 3, 7 and 10 of m7.
			assertArrayEquals(new int[] { 4, 0, 3, 7, 10 }, Arrays.copyOf(p.chord[11], 5));
		}
		default -> {
			assertFalse(p.btn31.isVisible());
			assertTrue(p.btn32.isVisible());
			// The last item of cb2 differs between Random and Fibonacci.
			assertEquals(mode.equals("Random") ? "mix" : "12x1 音", p.cb2.getItemAt(p.cb2.getItemCount() - 1));
		}
		}
	}

	@Test
	void appletTakesItsModeFromThePluginsParameter() throws Exception {
		// appletMode 1 takes the applet path, and pianotype is set to Lesson so the change to
		// Random can be seen.
		Piano.appletMode = 1;
		Piano.pianotype = "Lesson";
		// The base is the directory two levels above the working directory.
		URL base = new File("../..").getCanonicalFile().toURI().toURL(); // the root, beside img/
		p = new Piano();
		p.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			public String getParameter(String name) { return name.equals("pianotype") ? "Random" : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		JFrame frame = new JFrame();
		frame.getContentPane().add(p);
		frame.setSize(810, 630);
		// init is called before start, and both before the frame is shown, the same order
		// AppletHost uses.
		p.init();
		p.start();
		frame.setVisible(true);
		assertEquals("Random", Piano.pianotype);
		assertFalse(p.btn31.isVisible());
		assertNotNull(p.imgG); // read from img/ under the document base
	}
}
