/*
 * Tests recording. btn31 starts and stops REC, btn32 plays the take back, and a right click on REC
 * opens MyDialog, which shows the records as text and can replace them. Each row of recs holds
 * five ints, in the dialog's column order s, keyno, note, vol, msec, and nr counts the rows. recm
 * reads 1 once REC is pressed during play and 0 after playback finishes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RecTest extends PianoHarness {
	Piano.MyDialog dialog;

	/** Right click on REC; the modal dialog blocks the event thread's caller, so it is posted. */
	void openDialog() throws Exception {
		SwingUtilities.invokeLater(() -> p.btn31.dispatchEvent(
				new MouseEvent(p.btn31, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
		// Searches the open windows every 20 ms until the dialog shows.
		until(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof Piano.MyDialog d) dialog = d;
			}
			return dialog != null;
		}, 3000);
	}

	/** Edits the dialog's text, applies it with REC 内容変更 and closes the dialog. */
	void applyRows(String text) throws Exception {
		edt(() -> {
			dialog.ta.setText(text);
			// Clicks every button in the dialog's content pane, which applies the edited text.
			for (Component c : dialog.getContentPane().getComponents()) {
				if (c instanceof JButton b) b.doClick();
			}
			dialog.dispose();
		});
	}

	@Test
	void playReplaysTheRecordedNotesInOrder() throws Exception {
		start("Lesson");
		click(p.btn31);
		type('c');
		// This pause becomes the msec field of the first record.
		Thread.sleep(300);
		type('v');
		click(p.btn31); // stops recording and keeps the take
		assertEquals(2, p.nr);
		// Only the first four fields are compared, because msec depends on timing.
		assertArrayEquals(new int[] { 0, 12, 60, 64 }, Arrays.copyOf(p.recs[0], 4));
		assertTrue(p.recs[0][4] >= 300, "msec is the gap to the next press");
		// The last record of a take has msec 500; keyno 14 is D4, two above C4's 12.
		assertArrayEquals(new int[] { 0, 14, 62, 64, 500 }, p.recs[1]);
		click(p.btn32);
		Thread th = p.th;
		assertSounding(60);
		// Playback sounds the recorded notes in order, 60 and then 62.
		assertSounding(62);
		th.join(3000);
		assertEquals(0, p.recm);
		assertSounding();
	}

	@Test
	void recDuringPlayStartsANewTake() throws Exception {
		start("Lesson");
		click(p.btn31);
		type('c');
		click(p.btn31);
		click(p.btn32);
		Thread th = p.th;
		// Pressing REC during playback ends the play thread and starts a new, empty take.
		click(p.btn31);
		th.join(3000);
		assertEquals(1, p.recm);
		type('v');
		assertEquals(1, p.nr);
		// The new take replaced the old one: one record, holding D4.
		assertEquals(62, p.recs[0][2]);
	}

	@Test
	void dialogListsAndReplacesTheRecords() throws Exception {
		start("Lesson");
		click(p.btn31);
		type('c');
		openDialog();
		String[] lines = dialog.ta.getText().split("\n");
		assertEquals(2, lines.length);
		// Columns are right-aligned in fixed widths after the row index.
		assertTrue(lines[1].startsWith("     0:      0    12    60    64"), lines[1]);
		// Row 2 has only four fields, so reading stops there and row 3 is never stored.
		applyRows("i: s keyno note vol msec\n 0: 0 12 60 64 100\n 1: -1 0 62 90 200\n 2: 0 16 64 64\n 3: 0 16 64 64 100\n");
		assertEquals(2, p.nr); // the row of five fields ends the reading
		assertArrayEquals(new int[] { 0, 12, 60, 64, 100 }, p.recs[0]);
		// Note 62 with s 0 would have keyno 14; with s -1 it is 14 + 12 = 26.
		assertArrayEquals(new int[] { -1, 26, 62, 90, 200 }, p.recs[1]); // keyno from note and s
	}

	@Test
	void editedRowPastTheTopStaysInTheTable() throws Exception {
		start("Lesson");
		openDialog();
		applyRows("i: s keyno note vol msec\n 0: 0 0 85 64 300\n");
		assertEquals(1, p.nr);
		// Even with keyno 0 and note 85, the stored keyno must be a valid index into t.
		assertTrue(p.recs[0][1] < p.t.length);
		click(p.btn32);
		Thread th = p.th;
		assertSounding(85);
		th.join(3000);
		assertEquals(0, p.recm);
	}
}
