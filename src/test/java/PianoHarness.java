import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import javax.sound.midi.VoiceStatus;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;

/** Starts Piano as main does and hands input to the program's own listeners. */
abstract class PianoHarness {
	Piano p;

	void start(String mode) throws Exception {
		Piano.main(new String[] { mode });
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JFrame f && f.getContentPane().getComponent(0) instanceof Piano q) p = q;
		}
		until(() -> p.panel2.getHeight() > p.h2a, 3000);
	}

	@AfterEach
	void close() throws Exception {
		p.recm = 0; // ends a run thread at its next step
		if (p.th != null) p.th.join(3000);
		edt(() -> SwingUtilities.getWindowAncestor(p).dispose());
		p.synthe.close();
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static boolean until(BooleanSupplier done, int ms) throws InterruptedException {
		for (int i = 0; i < ms / 20 && !done.getAsBoolean(); i++) Thread.sleep(20);
		return done.getAsBoolean();
	}

	void type(char c) throws Exception {
		KeyEvent ke = new KeyEvent(p.panel2, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
		edt(() -> {
			for (KeyListener l : p.panel2.getKeyListeners()) l.keyTyped(ke);
		});
	}

	static void mouse(Component c, int id, int x, int y) throws Exception {
		edt(() -> c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	static void click(JButton b) throws Exception {
		edt(b::doClick);
	}

	/** The notes that sound on channel 0, read from the synthesizer's voices. */
	Set<Integer> sounding() {
		Set<Integer> notes = new TreeSet<>();
		for (VoiceStatus v : p.synthe.getVoiceStatus()) {
			if (v.active && v.channel == 0) notes.add(v.note);
		}
		return notes;
	}

	/**
	 * Waits for a released note's tail to end, then checks what sounds; a held piano note dies
	 * away by itself after about a second, so the wait is shorter.
	 */
	void assertSounding(Integer... notes) throws InterruptedException {
		until(() -> sounding().equals(Set.of(notes)), 600);
		assertEquals(Set.of(notes), sounding());
	}

	/** Fields are filled when the panel is painted, so this waits for the paint. */
	static void assertText(String text, JTextField f) throws InterruptedException {
		until(() -> f.getText().equals(text), 3000);
		assertEquals(text, f.getText());
	}
}
