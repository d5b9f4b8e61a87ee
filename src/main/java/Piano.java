/*
 * Runs a MIDI piano in a Swing applet or frame. A 37-key keyboard drawn in panel2 is played with
 * the mouse or typed keys; each press turns off lastnote, sounds a new note on channel 0 of the
 * synthesizer and, while recording, appends a row to recs. pianotype comes from the applet
 * parameter or the first program argument and chooses one of four modes, and init builds the
 * matching controls. The PLAY thread then replays recs (Lesson), plays random notes and shapes
 * (Random), or maps Fibonacci numbers to keys (any other type). In Chord mode a grid below the
 * keys picks a chord; its interval table, built by setChord, adds notes above the pressed root and
 * drives a sine-wave plot. The table t, the octave s, keyno, lastnote, kchord and the rec fields
 * are shared by the event handlers, paint2, JPanel5's staff and the playback thread, and recm and
 * th let a button press end the playback loops.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * iPiano Lesson / Chord / Fibonacci / Random
 * javax.sound.midi を利用した音楽のレッスン用ピアノ
 *
 * <chordについて>
 * Major(M), minor(m), augment(A), diminished(D), susp(S(4))を指定して
 * normal, 6, 7, M7           #5, b5, #9, b9, add9, sus4, 7sus4
 * で組み合わせられる。
 * 特に6(9), M7(9), 7(9), m6(9), mM7(9), m7(11) など。
 */

@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class Piano extends JApplet implements FocusListener, Runnable {
	String version = "[Ver 1.10]";
	// 1 when run as an applet. main sets 0 before building, which makes pianotype and the clef
	// images come from program arguments and local files instead of applet parameters and
	// documentBase.
	static int appletMode = 1;
	Piano pf = this; // Piano form

	// Never shown in this code; it is only passed as the owner of the modal MyDialog.
	JFrame jfr = new JFrame(); // defined to pass to own Dialog

	// Compared with "Lesson", "Random", "Fibonacci" and "Chord"; it picks the cb2 contents, the
	// frame size and which run method the PLAY thread calls.
	static String pianotype = "Lesson"; // Lesson/Random/Fibonacci/Chord
	// Set to the cb1 index minus 3, so C1..C7 give -3..3 and C4 gives 0; every played note is the
	// table note plus s*12.
	int s = 0; // オクターブ(何乗か)
	// Measured from the keyboard origin, with dx and dy already subtracted from the panel
	// coordinates.
	int x0 = 0, y0 = 0; // マウスの位置
	// Row index into t; keyAdjust may move it one row for a key signature.
	int keyno = -1; // キーの番号(単音の時)
	int vel = 64; // velocityは最大127
	// Speed factor 1..10, set by clicks on JPanel5's scale; run2 sleeps 500/spd ms and run3
	// 1000/spd ms per step, so the default 5 gives 100 and 200 ms.
	double spd = 5;
	String m = ""; // 音名(ドレミなど)
	URL documentBase = null; // 画像を読み込む基準URL

	// PianoPanel
	final int h2a = 160; // panel2の高さA
	// Offset of the keyboard inside panel2; mouse positions have it subtracted before they are
	// compared with the x column of t.
	final int dx = 10, dy = 20;
	// In keyboard-relative coordinates the mute button covers x 570..650 and y 110..135; it is
	// drawn shifted by dx and dy.
	final int xoff = 570, yoff = 110, dxoff = 80, dyoff = 25; // 消音ボタン
	// Size of panel2 cached by the drawing code. paint2C and selectChord take h2b as half the area
	// below the keys, while drawWave, run2 and run3 overwrite it with the whole area.
	int w2b, h2b;
	// Margins around the chord grid and the wave plot.
	final int dx2 = 10, dy2 = 10;

	// Random
	Random rand = new Random();

	// Chord
	int ns; // 構成する音の数
	// kchord indexes chord and chordName and is set only by selectChord. kchord0 remembers the
	// chord whose upper notes playChord last started, so playChordOff can stop them after kchord
	// has changed.
	int kchord = -1, kchord0 = -1; // kchord<0:消音、kchord=0:単音(kchordを使うとき)
	// Indexed by keyno % 12, since row 0 of t is C; the thirteenth "C" serves the label of row 24
	// in paint2.
	String onkaiABC[] = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#",
			"A", "A#", "B", "C" };
	// Interval name paired with its distance above the root in semitones, e.g. "M3" is 4 and "b9"
	// is 13; setChord looks names up here.
	String ontei[][] = { { "m3", "3" }, { "M3", "4" }, { "4", "5" },
			{ "b5", "6" }, { "5", "7" }, { "#5", "8" }, { "6", "9" },
			{ "dim7", "9" }, { "7", "10" }, { "M7", "11" }, { "b9", "13" },
			{ "9", "14" }, { "#9", "15" }, { "11", "17" }, { "#11", "18" },
			{ "b13", "20" }, { "13", "21" } };
	// Each row holds the chord label, its number of notes, then the interval names of the notes
	// above the root, blank where unused.
	String chordName[][] = { { "(Major)", "3", "M3", "5", "", "" },
			{ "6", "4", "M3", "5", "6", "" }, { "M7", "4", "M3", "5", "M7", "" },
			{ "7", "4", "M3", "5", "7", "" }, { "sus4", "3", "4", "5", "", "" },
			{ "7sus4", "4", "4", "5", "7", "" },
			{ "aug", "3", "M3", "#5", "", "" },
			{ "aug7", "4", "M3", "#5", "7", "" },
			{ "m", "3", "m3", "5", "", "" }, { "m6", "4", "m3", "5", "6", "" },
			{ "mM7", "4", "m3", "5", "M7", "" },
			{ "m7", "4", "m3", "5", "7", "" },
			{ "m7b5", "4", "m3", "b5", "7", "" },
			{ "dim", "3", "m3", "b5", "", "" },
			{ "dim7", "4", "m3", "b5", "dim7", "" },
			{ "add9", "4", "M3", "5", "9", "" },
			{ "6(9)", "5", "M3", "5", "6", "9" },
			{ "M7(9)", "5", "M3", "5", "M7", "9" },
			{ "7(9)", "5", "M3", "5", "7", "9" },
			{ "7(b9)", "5", "M3", "5", "7", "b9" },
			{ "7(#9)", "5", "M3", "5", "7", "#9" },
			{ "7(13)", "5", "M3", "5", "7", "13" },
			{ "7(b13)", "5", "M3", "5", "7", "b13" },
			{ "7(#11)", "5", "M3", "5", "7", "#11" },
			{ "madd9", "4", "m3", "5", "9", "" },
			{ "m6(9)", "5", "m3", "5", "6", "9" },
			{ "mM7(9)", "5", "m3", "5", "M7", "9" },
			{ "m7(9)", "5", "m3", "5", "7", "9" },
			{ "m7(11)", "5", "m3", "5", "7", "11" },
			{ "m7(11/b5)", "5", "m3", "b5", "7", "11" },
			{ "m7(b13/b5)", "5", "m3", "b5", "7", "b13" },
	};
	// Filled by setChord: column 0 is the note count, column 1 the root offset 0, and columns 2..5
	// the semitone offsets; e.g. "7" becomes {4, 0, 4, 7, 10, 0}.
	int chord[][] = new int[chordName.length][6];

	// rec
	int nr = 0, nrp = 0;
	// Capacity of recs; record and getREC both stop at NRMAX-1 rows.
	final int NRMAX = 256;
	// 0 idle, 1 recording (REC), 2 playing (PLAY); the playback loops end at their next check once
	// it is no longer 2.
	int recm = 0; // rec mode
	// msec is how long the row's note lasts before the next row starts.
	int recs[][] = new int[NRMAX][5]; // s, keyno, lastnote, vel, msec
	// Clock readings record uses to time the gap between successive presses.
	long tmsec, tmsec0;

	// Button
	Color colBtn; // original color of button
	// Also a stop token: run1, run2 and run3 keep going only while th is the thread running them,
	// so setting it to null or to a new thread ends an older loop.
	Thread th; // for play

	// Fibonacci
	Color colTab[] = { Color.RED, Color.MAGENTA, Color.GREEN, Color.BLUE,
			Color.CYAN, Color.BLACK, Color.PINK, Color.GRAY, // colTab[8];
	};

	// key
	int keysharp[] = { 5, 0, 7, 2, 9, 4, 11 }; // +1 下限音
	// keysharp lists pitch classes (C = 0) in the order sharps are added, F C G D A E B; keyflat
	// lists the order flats are added, B E A D G C F. keyAdjust uses the first n entries for n
	// sharps or flats.
	int keyflat[] = { 11, 4, 9, 2, 7, 0, 5 }; // -1 上限音
	// Index chosen in cb2; keyAdjust reads it as a key signature and run2 as a pattern.
	int keyindex = 0;
	// Index into instrs chosen in cb3.
	int insindex = 0;

	// Clef pictures drawn by JPanel5 and loaded in its constructor; a failed read leaves the field
	// null.
	Image imgG = null;
	Image imgF = null;

	JPanel panel10 = new JPanel();
	JPanel panel1 = new JPanel();
	JPanel panel1a = new JPanel();
	// Draws the keyboard and, by mode, the chord grid or the Random and Fibonacci drawings; it
	// owns the mouse and key listeners, which is why focus keeps being returned to it.
	JPanel2 panel2 = new JPanel2();
	JPanel panel3 = new JPanel();
	JPanel panel4 = new JPanel();
	// Staff display, created in init after documentBase is known.
	JPanel panel5; // sheet music

	JButton btn1 = new JButton("iPiano Lesson " + version);
	JLabel lab10, lab11;
	// Index i selects octave offset i - 3.
	Object item1[] = { "C1", "C2", "C3", "C4", "C5", "C6", "C7" };
	JComboBox cb1 = new JComboBox(item1);
	// Index 0 is no signature, 1..7 that many sharps, 8..14 one to seven flats.
	Object item2[] = { "なし", "#1個", "#2個", "#3個", "#4個", "#5個", "#6個", "#7個",
			"b1個", "b2個", "b3個", "b4個", "b5個", "b6個", "b7個" };
	// Random patterns: line, circle, rectangle, oval, grid, and mix, which cycles through the
	// first five.
	Object item2r[] = { "直線", "円", "長方形", "楕円", "格子", "mix" };
	// Fibonacci range: index 0 maps numbers mod 36 over the table, index 1 maps them mod 12 onto
	// the middle octave.
	Object item2f[] = { "12x3 音", "12x1 音" };
	JComboBox cb2;
	// Instrument names for cb3, at most 128 entries.
	Object item3[] = new Object[128];
	JComboBox cb3;
	JTextField tf11 = new JTextField(6);
	JTextField tf12 = new JTextField(5);
	JTextField tf13 = new JTextField(4);
	JButton btn31 = new JButton("REC"), btn32 = new JButton("PLAY");
	JTextField tf30 = new JTextField(6);
	JTextField tf31 = new JTextField(5);
	JTextField tf32 = new JTextField(6);
	JTextField tf33 = new JTextField("" + vel, 4);
	JSlider sl3 = new JSlider(0, 0, 127, vel);

	// 37 rows from note 48 to 84. White keys sit 30 px apart and are 28 px wide; black keys are 20
	// px wide and drawn at the x value plus the last column's offset.
	String[][] t = {
		// "code","Code","音名","note","x座標","縦塗(0)横塗(1)","黒鍵の位置"
		{ "Q", "q", "ド　", "48", "000", "0", "0" },
		{ "2", "\"", "ド＃", "49", "015", "1", "3" },
		{ "W", "w", "レ　", "50", "030", "0", "0" },
		{ "3", "#", "レ＃", "51", "045", "1", "5" },
		{ "E", "e", "ミ　", "52", "060", "0", "0" },
		{ "R", "r", "ﾌｧ　", "53", "090", "0", "0" },
		{ "5", "%", "ﾌｧ＃", "54", "105", "1", "2" },
		{ "T", "t", "ソ　", "55", "120", "0", "0" },
		{ "A", "a", "ソ＃", "56", "135", "1", "4" },
		{ "Z", "z", "ラ　", "57", "150", "0", "0" },
		{ "S", "s", "ラ＃", "58", "165", "1", "6" },
		{ "X", "x", "シ　", "59", "180", "0", "0" },
		{ "C", "c", "ド　", "60", "210", "0", "0" },
		{ "F", "f", "ド＃", "61", "225", "1", "3" },
		{ "V", "v", "レ　", "62", "240", "0", "0" },
		{ "G", "g", "レ＃", "63", "255", "1", "5" },
		{ "B", "b", "ミ　", "64", "270", "0", "0" },
		{ "N", "n", "ﾌｧ　", "65", "300", "0", "0" },
		{ "J", "j", "ﾌｧ＃", "66", "315", "1", "2" },
		{ "M", "m", "ソ　", "67", "330", "0", "0" },
		{ "K", "k", "ソ＃", "68", "345", "1", "4" },
		{ ",", "<", "ラ　", "69", "360", "0", "0" },
		{ "L", "l", "ラ＃", "70", "375", "1", "6" },
		{ ".", ">", "シ　", "71", "390", "0", "0" },
		{ "/", "?", "ド　", "72", "420", "0", "0" },
		{ ":", "*", "ド＃", "73", "435", "1", "3" },
		{ "\\", "_", "レ　", "74", "450", "0", "0" },
		{ "]", "}", "レ＃", "75", "465", "1", "5" },
		{ "Y", "y", "ミ　", "76", "480", "0", "0" },
		{ "U", "u", "ﾌｧ　", "77", "510", "0", "0" },
		{ "8", "(", "ﾌｧ＃", "78", "525", "1", "2" },
		{ "I", "i", "ソ　", "79", "540", "0", "0" },
		{ "9", ")", "ソ＃", "80", "555", "1", "4" },
		{ "O", "o", "ラ　", "81", "570", "0", "0" },
		{ "0", " ", "ラ＃", "82", "585", "1", "6" },
		{ "P", "p", "シ　", "83", "600", "0", "0" },
		{ "@", "`", "ド　", "84", "630", "0", "0" },
	};

	// Opened in init; if getting or opening it fails, init returns before any control is built.
	Synthesizer synthe = null;
	Instrument instrs[] = null;
	Soundbank sb = null; // sb or null
	// Only channel 0 is played.
	MidiChannel midichs[] = null;
	// MIDI note of the root now sounding. Each new note first turns this one off, and playChordOff
	// counts the chord's upper notes from it.
	int lastnote;

	// Formats the speed label with one decimal.
	DecimalFormat df1 = new DecimalFormat("0.0");

	// Runs as an application: the first argument replaces the default type "Lesson", and a Lesson
	// frame is 330 px high instead of 630.
	public static void main(String[] args) {
		appletMode = 0;
		if (args.length > 0) {
			pianotype = args[0];
			// Lesson/Random/Fibonacci/Chord を選択
		}
		JFrame frame = new JFrame("iPiano: Lesson / Chord / Random / Fibonacci");

		frame.getContentPane().add(new Piano("Win"));

		if (pianotype.equals("Lesson")) frame.setSize(810, 330);
		else frame.setSize(810, 630);

		frame.setVisible(true);

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	public Piano() { }

	// Used by main; an applet is built through the no-argument constructor, and the browser calls
	// init.
	public Piano(String s) { init(); } // for application

	// Opens the synthesizer, picks the instrument list, builds the controls for pianotype and
	// wires their listeners. If the synthesizer cannot be got or opened, or the first instrument
	// cannot be loaded, it returns early with no controls added. In applet mode pianotype is read
	// from the applet parameter here, before any test of it.
	public void init() {
		try {
			synthe = MidiSystem.getSynthesizer();
			if (synthe == null) {
				System.err.println("getSynthesizer() failed");
				return;
			}
			synthe.open();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		midichs = synthe.getChannels();

		// With a default soundbank its instruments fill instrs; otherwise the synthesizer's
		// available instruments are used.
		sb = synthe.getDefaultSoundbank();
		if (sb != null) {
			System.err.println("sb.getDescription: " + sb.getDescription());
			System.err.println("sb.getName: " + sb.getName());
			System.err.println("sb.getVendor: " + sb.getVendor());
			System.err.println("sb.getVersion: " + sb.getVersion());
			instrs = sb.getInstruments();
			System.err.println("+++sb.getInstruments()+++");
			System.err.println("sb: " + sb);
		} else {
			instrs = synthe.getAvailableInstruments();
			System.err.println("+++synthe.getAvailableInstruments()+++");
		}
		System.err.println("instrs: " + instrs);
		// Prints the first 128 instruments and the last nine.
		for (int i = 0; i < instrs.length; i++) {
			if (i < 128 || i > instrs.length - 10)
				System.err.println("i=" + i + "  instrs=" + instrs[i]);
		}

		if (instrs.length == 0) {
			System.err.println("instrs.length = 0");
		} else if (!synthe.loadInstrument(instrs[0])) {
			System.err.println("loadInstrument() failed");
			return;
		}

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		if (appletMode == 1) {
			pianotype = getParameter("pianotype"); // Lesson/Random/Fibonacci/Chord
			documentBase = getDocumentBase();
		}

		// Panel10 (CENTER(NORTH))
		panel10.setLayout(new GridLayout(2, 1));

		// Panel1
		panel1.setBackground(Color.GRAY);

		btn1.setFont(new Font("Serif", Font.ITALIC, 15));
		panel1.add(btn1);

		lab10 = new JLabel("  octave:");
		panel1.add(lab10);

		// C4 is index 3, matching the initial s of 0.
		cb1.setSelectedItem("C4");
		panel1.add(cb1);

		lab11 = new JLabel("  音名:");
		panel1.add(lab11);

		Font font1 = new Font("MS Pゴシック", Font.BOLD, 14);
		tf11.setFont(font1);
		tf11.setForeground(Color.BLUE);
		tf11.setHorizontalAlignment(SwingConstants.CENTER);
		panel1.add(tf11);

		JLabel lab12 = new JLabel("  周波数:");
		panel1.add(lab12);
		tf12.setFont(font1);
		tf12.setForeground(Color.BLUE);
		tf12.setHorizontalAlignment(SwingConstants.CENTER);
		panel1.add(tf12);

		JLabel lab13 = new JLabel("  note#:");
		panel1.add(lab13);
		tf13.setFont(font1);
		tf13.setForeground(Color.BLUE);
		tf13.setHorizontalAlignment(SwingConstants.CENTER);
		panel1.add(tf13);

		// cb2 holds key signatures, patterns or ranges by mode; in Chord mode it is empty and
		// hidden.
		if (pianotype.equals("Lesson")) {
			JLabel lab20 = new JLabel("  調号:");
			panel1.add(lab20);
			cb2 = new JComboBox(item2);
			cb2.setSelectedItem("なし");
		} else if (pianotype.equals("Random")) {
			JLabel lab20 = new JLabel("  pattern:");
			panel1.add(lab20);
			cb2 = new JComboBox(item2r);
			cb2.setSelectedItem("line");
		} else if (pianotype.equals("Chord")) {
			JLabel lab20 = new JLabel("  ");
			panel1.add(lab20);
			cb2 = new JComboBox();
			cb2.setVisible(false);
		} else if (pianotype.equals("Fibonacci")) {
			JLabel lab20 = new JLabel("  範囲:");
			panel1.add(lab20);
			cb2 = new JComboBox(item2f);
		}
		panel1.add(cb2);

		panel10.add(panel1);

		// Panel1a
		panel1a.setBackground(Color.GRAY);
		panel1a.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JLabel lab21 = new JLabel("instrument");
		panel1a.add(lab21);
		lab21.setToolTipText("SB-version: " + (sb != null ? sb.getVersion() : ""));

		// item3 must be filled before cb3 is built from it.
		setItem3();
		cb3 = new JComboBox(item3);
		cb3.setSelectedIndex(0);
		panel1a.add(cb3);

		panel10.add(panel1a);
		contentPane.add(panel10, BorderLayout.NORTH);

		// Panel2a
		panel2.setBackground(Color.WHITE);
		contentPane.add(panel2, BorderLayout.CENTER);

		// Panel3 (SOUTH)
		panel3.setBackground(Color.GRAY);

		panel3.add(btn31);
		btn31.setToolTipText("右ｸﾘｯｸでREC内容の表示編集が可能");
		// Saved so the red highlight of REC and PLAY can be undone.
		colBtn = btn31.getBackground();
		tf30.setFont(font1);
		tf30.setForeground(Color.BLACK);
		tf30.setHorizontalAlignment(SwingConstants.CENTER);
		panel3.add(tf30);
		panel3.add(btn32);
		JLabel lab31 = new JLabel("  s: keyno:");
		panel3.add(lab31);
		tf31.setFont(font1);
		tf31.setForeground(Color.BLACK);
		tf31.setHorizontalAlignment(SwingConstants.CENTER);
		panel3.add(tf31);
		JLabel lab32 = new JLabel("  (x0,y0):");
		panel3.add(lab32);
		tf32.setFont(font1);
		tf32.setForeground(Color.BLACK);
		tf32.setHorizontalAlignment(SwingConstants.CENTER);
		panel3.add(tf32);
		JLabel lab33 = new JLabel("  Vol:");
		panel3.add(lab33);
		tf33.setFont(font1);
		tf33.setForeground(Color.BLACK);
		tf33.setHorizontalAlignment(SwingConstants.CENTER);
		panel3.add(tf33);

		sl3.setMajorTickSpacing(127);
		sl3.setMinorTickSpacing(10);
		sl3.setPaintLabels(true);
		sl3.setPaintTicks(true);

		panel3.add(sl3);

		contentPane.add(panel3, BorderLayout.SOUTH);

		// Panel4a (WEST)
		panel4.setBackground(Color.GRAY);
		contentPane.add(panel4, BorderLayout.WEST);

		// Panel5 (EAST)
		panel5 = new JPanel5();
		panel5.setBackground(Color.GRAY);
		contentPane.add(panel5, BorderLayout.EAST);

		// One listener serves the three combos, told apart by the event source.
		ItemListener il = new ItemListener() {
			public void itemStateChanged(ItemEvent iev) {
				if (iev.getSource() == cb1) {
					String str = (String) cb1.getSelectedItem();
					for (int i = 0; i < item1.length; i++) {
						if (str.equals(item1[i])) {
							// E.g. "C6" at index 5 gives s = 2.
							s = i - 3;
							midichs[0].noteOff(lastnote, 0); // the note sounding, before lastnote is recomputed
							playChordOff(lastnote);
							// Rebuilds the sounding note from keyno for the new octave; 60 +
							// (keyno - 12) equals the table note 48 + keyno, so keyno 12 at s = 1
							// gives 72.
							lastnote = 60 + (keyno - 12) + s * 12;
							tf31.setText("" + s + ":");
							pf.repaint();
							break;
						}
					}
				} else if (iev.getSource() == cb2) {
					keyindex = cb2.getSelectedIndex();
				} else { // cb3
					// changeInstrument reads insindex, so it is set first.
					insindex = cb3.getSelectedIndex();
					changeInstrument();
				}
				// Returns focus to panel2, so keys keep reaching its KeyListener.
				panel2.requestFocus();
			}
		};
		cb1.addItemListener(il);
		cb2.addItemListener(il);
		cb3.addItemListener(il);

		// REC and PLAY exclude each other: starting one removes the other's highlight and changes
		// recm.
		ActionListener ael = new ActionListener() {
			public void actionPerformed(ActionEvent aev) {
				Object o = aev.getSource();
				if (o == btn31) {
					if (recm == 1) {
						btn31.setBackground(colBtn);
						recm = 0;
					} else {
						btn31.setBackground(Color.RED);
						btn32.setBackground(colBtn);
						recm = 1;
						// Starting REC discards the earlier recording by restarting the row count
						// at 0.
						nr = 0;
					}

					// Drops any playback thread, which sees th changed and stops.
					th = null;

				} else if (o == btn32) {
					// A press while playing stops playback; otherwise a new thread runs run for
					// the current mode, and starting PLAY ends any recording because recm becomes
					// 2.
					if (recm == 2) {
						btn32.setBackground(colBtn);
						recm = 0;

						th = null;

					} else {
						btn31.setBackground(colBtn);
						btn32.setBackground(Color.RED);

						recm = 2;

						th = new Thread(pf);
						th.start();
					}
				}
				pf.panel2.requestFocus();
				pf.repaint();
			}
		};
		btn31.addActionListener(ael);
		btn32.addActionListener(ael);

		// A right-click on REC opens the row editor. The dialog is modal, so this call returns
		// only after it closes.
		btn31.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				if (me.getButton() == MouseEvent.BUTTON3) {
					System.out.println("BUTTON3");
					new MyDialog();
				}
			}
		});

		// Apart from playback rows, the slider is the only thing that sets vel.
		ChangeListener cl = new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				vel = sl3.getValue();
				tf33.setText("" + vel);
			}
		};
		sl3.addChangeListener(cl);

		panel2.requestFocus();
		// Each of these components sends focus straight back to panel2 when it gains or loses it.
		tf11.addFocusListener(this);
		tf12.addFocusListener(this);
		tf13.addFocusListener(this);
		tf30.addFocusListener(this);
		tf31.addFocusListener(this);
		tf32.addFocusListener(this);
		tf33.addFocusListener(this);
		btn1.addFocusListener(this);
		sl3.addFocusListener(this);

		repaint();

		// Every type other than Lesson hides REC; Chord also hides PLAY and builds the chord
		// table.
		if (!pianotype.equals("Lesson")) {
			setRandom();
		}
		if (pianotype.equals("Chord")) {
			setChord();
		}
	}

	// Takes each instrument's name from its toString text, between "Instrument" plus one character
	// and " bank", and stops at 128 entries, the size of item3.
	public void setItem3() { // set JComboBox items
		if (instrs == null) return;
		for (int i = 0; i < instrs.length; i++) {
			String str = instrs[i].toString();
			int indstr = str.indexOf("Instrument");
			int indbank = str.indexOf(" bank");
			item3[i] = str.substring(indstr + "Instrument".length() + 1, indbank);
			if (i == item3.length-1) break; // for < 128
		}
	}

	// Parses bank and program from the instrument's toString text, loads that instrument and
	// switches channel 0 to it; e.g. "bank: 0 preset: 19" gives bank 0 and program 19.
	public void changeInstrument() {
		String str = instrs[insindex].toString();
		// Instrument: ChurchOrgan bank: 0 preset: 19
		int ix1 = str.indexOf("bank");
		int ix2 = str.indexOf("preset");
		// Skips "bank: " (six characters) and stops before the space ahead of "preset"; likewise,
		// the program starts eight characters after "preset".
		int bank = Integer.parseInt(str.substring(ix1 + 6, ix2 - 1).trim());
		int program = Integer.parseInt(str.substring(ix2 + 8).trim());
		System.err.println("bank : " + bank + "  program : " + program);
		synthe.loadInstrument(instrs[insindex]);
		midichs[0].programChange(bank, program);
	}

	public void focusGained(FocusEvent e) {
		panel2.requestFocus();
	}

	public void focusLost(FocusEvent e) {
		panel2.requestFocus();
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	// Draws the keyboard strip and refreshes the note, frequency, note number and counter fields.
	// It is called from panel2's paint and also directly by run2 and run3 with panel2's Graphics,
	// so the fields update during those loops too.
	public void paint2(Graphics g) {
		g.setColor(new Color(255, 153, 102));
		g.fillRect(0, 0, 800, h2a); // keys
		if (keyno == -1) {
			tf31.setText(s + ": ");
		} else {
			// Equal temperament from C4 = 261.62 Hz, counted in semitones from row 12 at s = 0;
			// e.g. row 21 (A) at s = 0 gives 261.62 * 2^(9/12), about 440 Hz.
			long lx = Math.round(261.62 * Math.pow(2, 1. / 12. * (s * 12 + keyno - 12)));
			// kchord -1 shows the note name m, 0 only the root letter (the major triad), and above
			// 0 the letter plus the chord label, e.g. "C" and "m7".
			if (kchord < 0) {
				tf11.setText(m);
			} else if (kchord == 0) {
				tf11.setText(onkaiABC[keyno % 12]);
			} else {
				tf11.setText(onkaiABC[keyno % 12] + chordName[kchord][0]);
			}
			tf12.setText("" + lx + " Hz");
			tf13.setText("" + lastnote);
			tf31.setText(s + ": " + keyno);
		}
		tf30.setText(nr + ": " + nrp);
		tf32.setText("(" + x0 + ", " + y0 + ")");

		// keys
		g.setFont(new Font("MS Pゴシック", Font.BOLD, 14));
		for (int i = 0; i < t.length; i++) { // 白鍵描画
			// White keys are drawn first so the black keys drawn afterwards lie on top.
			if (t[i][5] == "0") {
				g.setColor(Color.WHITE);
				g.fillRect(dx + Integer.parseInt(t[i][4]), dy, 28, 100); // keys
				// 中央のオクターブに音名を表示
				if (pianotype.equals("Chord") && i > 12 && i < 25) {
					g.setColor(Color.BLACK);
					g.drawString(onkaiABC[i - 12],
							dx + Integer.parseInt(t[i][4]) + 8, dy + 85);
				}
				// Labels middle C with its octave, e.g. "C4" at s = 0 and "C6" at s = 2.
				if (i == 12) {
					g.setColor(Color.BLACK);
					g.drawString(t[i][0] + (s + 4), dx + Integer.parseInt(t[i][4]) + 8, dy + 85);
				}
			}
		}
		for (int i = 0; i < t.length; i++) { // 黒鍵周描画
			if (t[i][5] == "1") {
				g.setColor(Color.BLACK);
				int dxx = Integer.parseInt(t[i][6]);
				g.fillRect(dx + Integer.parseInt(t[i][4]) + dxx, dy, 20, 65); // keys
			}
		}
		// Paints the pressed key, or every chord note, green.
		if (keyno >= 0) {
			if (kchord < 0) {
				ns = 1;
			} else {
				ns = chord[kchord][0];
			}
			int keyno0 = -1;
			int black0 = -1; // 直前に塗った黒鍵
			for (int i = 0; i < ns; i++) { // all keys
				if (kchord < 0) {
					keyno0 = keyno;
				} else {
					keyno0 = keyno + chord[kchord][i + 1];
				}
				// Chord notes past the last row are counted in red instead of drawn; e.g. "7(9)"
				// from row 30 reaches rows 30 and 34, then 37, so "3個 非表示" is shown and the rest
				// is skipped.
				if (keyno0 > t.length - 1) {
					g.setColor(Color.RED);
					g.drawString((ns - i) + "個　非表示", xoff, 15);
					break;
				}
				g.setColor(Color.GREEN);
				// A green white key covers the edges of its black neighbours, so those are drawn
				// black again on top.
				if (t[keyno0][5] == "0") { // 白鍵
					g.fillRect(dx + Integer.parseInt(t[keyno0][4]), dy, 28, 100); // keys
					// 左の半音が黒の場合 (直前に塗った黒鍵でなければ黒で描き直す)
					if (keyno0 > 0 && t[keyno0 - 1][5] == "1" && keyno0 > black0 + 1) {
						g.setColor(Color.BLACK);
						int dxx = Integer.parseInt(t[keyno0 - 1][6]);
						g.fillRect(dx + Integer.parseInt(t[keyno0 - 1][4]) + dxx, dy, 20, 65); // keys
					}
					// 右の半音が黒の場合
					if (keyno0<t.length-1) {
						if (t[keyno0 + 1][5] == "1") { // 黒鍵
							g.setColor(Color.BLACK);
							int dxx = Integer.parseInt(t[keyno0 + 1][6]);
							g.fillRect(dx + Integer.parseInt(t[keyno0 + 1][4]) + dxx, dy, 20, 65); // keys
						}
					}
				} else {
					int dxx = Integer.parseInt(t[keyno0][6]);
					g.fillRect(dx + Integer.parseInt(t[keyno0][4]) + dxx, dy, 20, 65); // keys
					// Remembered so the next white key's left-neighbour repaint does not blacken
					// this green key.
					black0 = keyno0;
				}
			}
		}
		if (pianotype.equals("Chord")) paint2C(g);
	}

	// Draws an 8 by 4 grid in the upper half of the area below the keys. The first cell is the
	// yellow header, and chord i fills cell i + 1, counted row by row, shown red when selected.
	public void paint2C(Graphics g) {
		w2b = panel2.getWidth();
		h2b = (panel2.getHeight() - h2a) / 2;

		g.setColor(new Color(255, 204, 255));
		g.fillRect(0, h2a, w2b - 1, h2b - 1); // paint bottom panel
		g.setColor(Color.BLUE);
		g.drawRect(0, h2a, w2b - 1, h2b - 1); // draw border

		// Five horizontal and nine vertical lines give four rows of eight cells.
		for (int i = 0; i < 5; i++) { // h線
			int ya = h2a + dy2 + (h2b - 2 * dy2) * i / 4;
			g.drawLine(dx2, ya, w2b - dx2, ya);
		}
		for (int i = 0; i < 9; i++) { // v線
			int xa = dx2 + (w2b - 2 * dx2) * i / 8;
			g.drawLine(xa, h2a + dy2, xa, h2a + h2b - dy2);
		}

		int ia = 0, ib = 0;
		g.setFont(new Font("MS Pゴシック", Font.BOLD, 14));
		g.setColor(Color.YELLOW);
		g.fillRect(dx2, h2a + dy2, (w2b - 2 * dx2) / 8, (h2b - 2 * dy2) / 4);
		g.setColor(Color.BLUE);
		g.drawString("Chord", dx2 + dx2, h2a + dy2 + (h2b - 2 * dy2) / 8);
		g.drawString("  Name", dx2 + dx2, h2a + dy2 + (h2b - 2 * dy2) / 4);

		// ia is advanced before use, so chord 0 lands in column 1 beside the header and chord 7
		// wraps to column 0 of row 1.
		for (int i = 0; i < chord.length; i++) { // 和音 Chord を表示
			ia++;
			if (ia > 7) {
				ia = 0;
				ib++;
			}
			// 音をつける色
			if (kchord == i) {
				g.setColor(Color.RED);
				g.fillRect(dx2 + (w2b - 2 * dx2) * ia / 8, h2a + dy2 + (h2b - 2 * dy2) * ib / 4,
						(w2b - 2 * dx2) / 8, (h2b - 2 * dy2) / 4);
			}
			g.setColor(Color.BLACK);
			g.drawString(chordName[i][0], dx2 + dx2 - 2 + (w2b - 2 * dx2) * ia / 8,
					h2a + dy2 + (h2b - 2 * dy2) * ib / 4 + (h2b - 2 * dy2) / 8);
		}

		// Runs only once both a chord and a key are chosen; drawWave relies on the w2b set above.
		if (kchord >= 0 && keyno >= 0) drawWave(g);
	}

	// Plots 25 ms of each chord note as a sine in its own colour, and their sum in red, in the
	// lower half of the area below the keys; h2b is redefined here as that whole area. Each note's
	// amplitude is h2b/4/ns, so the sum of ns sines stays within a quarter of the area.
	public void drawWave(Graphics g) {
		h2b = panel2.getHeight() - h2a;
		int yab = h2a + h2b * 3 / 4;
		int pt = 25; // 25[msec]
		int ptmax = 200;
		ns = chord[kchord][0];
		int dh = h2b / 4 / ns;
		// Each of the 200 steps is 25/1000/200 = 0.000125 s, so middle C at 261.62 Hz shows about
		// 6.5 cycles across the plot.
		double tww = pt / 1000. / ptmax; // sec
		g.setColor(Color.WHITE);
		g.fillRect(0, h2a + h2b / 2, w2b, h2b / 2); // paint bottom half panel
		g.setColor(Color.GRAY);
		g.drawLine(dx2, yab, w2b - dx2, yab);
		g.drawLine(dx2, yab - h2b / 4, dx2, yab + h2b / 4);
		// x軸の目盛
		for (int i = 1; i < 6; i++) {
			g.drawLine(dx2 + (w2b - 2 * dx2) * i / 5, yab, dx2 + (w2b - 2 * dx2) * i / 5, yab - 5);
		}
		int xab = dx2, xbb = 0, yab1 = yab, ybb1 = yab;
		for (int i = 0; i < ns; i++) { // 和音の構成音
			xab = dx2;
			yab1 = yab;
			// Same semitone formula as the frequency field, raised by the chord offset.
			double fx2 = 261.62 * Math.pow(2, 1. / 12. * (s * 12 + keyno + chord[kchord][i + 1] - 12));
			g.setColor(colTab[i + 1]);
			for (int x = 0; x <= ptmax; x++) {
				xbb = dx2 + (w2b - 2 * dx2) * x / ptmax;
				ybb1 = yab - (int) (dh * Math.sin(2 * Math.PI * fx2 * tww * x));
				g.drawLine(xab, yab1, xbb, ybb1); // wave
				xab = xbb;
				yab1 = ybb1;
			}
		}
		// 加算合成
		g.setColor(Color.RED);
		String str = chordName[kchord][0];
		if (kchord == 0) str = "";
		g.drawString("Sound Wave: " + onkaiABC[keyno % 12] + str, w2b / 3, h2a + h2b / 2 + 20); // 位置注意
		g.drawString(pt + "ms", w2b - dx2 - 30, yab + dy2);
		xab = dx2;
		yab1 = yab;
		// The sum is rebuilt at each step, subtracting each note's value because screen y grows
		// downward.
		for (int x = 0; x <= ptmax; x++) { // time
			xbb = dx2 + (w2b - 2 * dx2) * x / ptmax;
			ybb1 = yab;
			for (int i = 0; i < ns; i++) { // 和音の構成音
				ybb1 -= (int) (dh * Math.sin(2 * Math.PI * (261.62 * Math.pow(2,
						1. / 12. * (s * 12 + keyno + chord[kchord][i + 1] - 12))) * tww * x));
			}
			g.drawLine(xab, yab1, xbb, ybb1); // wave
			xab = xbb;
			yab1 = ybb1;
		}

	}

	// Plots five periods of C at octave s over 100 steps. Every note frequency leaves out keyno,
	// so the plot shows the chord's intervals above C rather than above the pressed key.
	public void drawWave_old(Graphics g) { // old
		h2b = panel2.getHeight() - h2a;
		int yab = h2a + h2b * 3 / 4;
		int pt = 5;
		int ptmax = 20;
		ns = chord[kchord][0];
		int dh = h2b / 4 / ns;
		double tww = 1. / (261.62 * Math.pow(2, 1. / 12. * (s * 12 + chord[kchord][1] - 12))) / ptmax;
		g.setColor(Color.BLACK);
		g.drawLine(dx2, yab, w2b - dx2, yab);
		g.drawLine(dx2, yab - h2b / 4, dx2, yab + h2b / 4);

		int xab = dx2, xbb = 0, yab1 = yab, ybb1 = yab;
		for (int i = 0; i < ns; i++) { // 和音の構成音
			xab = dx2;
			yab1 = yab;
			double fx2 = 261.62 * Math.pow(2, 1. / 12. * (s * 12 + chord[kchord][i + 1] - 12));
			g.setColor(colTab[i + 1]);
			for (int x = 0; x <= pt * ptmax; x++) {
				xbb = dx2 + (w2b - 2 * dx2) * x / (pt * ptmax);
				ybb1 = yab - (int) (dh * Math.sin(2 * Math.PI * fx2 * tww * x));
				g.drawLine(xab, yab1, xbb, ybb1); // wave
				xab = xbb;
				yab1 = ybb1;
			}
		}
		// 加算合成
		g.setColor(Color.RED);
		g.drawString("Sound Wave", w2b / 3, h2a + h2b / 2 + 20); // 位置注意

		xab = dx2;
		yab1 = yab;
		for (int x = 0; x <= pt * ptmax; x++) { // time
			xbb = dx2 + (w2b - 2 * dx2) * x / (pt * ptmax);
			ybb1 = yab;
			for (int i = 0; i < ns; i++) { // 和音の構成音
				ybb1 -= (int) (dh * Math.sin(2 * Math.PI * (261.62 * Math.pow(2,
						1. / 12. * (s * 12 + chord[kchord][i + 1] - 12))) * tww * x));
			}
			g.drawLine(xab, yab1, xbb, ybb1); // wave
			xab = xbb;
			yab1 = ybb1;
		}

	}

	// Turns a click below the keys into a chord index. Cell column ia and row ib give kchord = ia
	// - 1 + 8*ib, the inverse of paint2C's layout, so the header cell gives -1 (single note) and
	// column 0 of row 1 gives 7, "aug7".
	public void selectChord(int xx, int yy) { // 和音を選択
		w2b = panel2.getWidth();
		h2b = (panel2.getHeight() - h2a) / 2;
		if (xx < dx2 || xx > w2b - 2 * dx2) return;
		if (yy < dy2 || yy > h2b + h2a - dy2) return;
		int ia = (xx - dx2) / ((w2b - 2 * dx2) / 8);
		if (ia > 7) ia = 7;
		int ib = (yy - h2a - dy2) / ((h2b - 2 * dy2) / 4);
		if (ib > 3) ib = 3;
		kchord = ia - 1 + 8 * ib;
		pf.repaint();
		// If a key is down, its root is restarted and the new chord's notes are added at once.
		if (keyno >= 0) {
			midichs[0].noteOff(lastnote, 0); // 旧音消音
			midichs[0].noteOn(lastnote, vel); // 単音　強制
			playChord(lastnote);
		}

	} // selectChord

	// Starts the notes above the root; the caller starts the root itself. It first stops the
	// previous chord through playChordOff, which reads lastnote, so callers update lastnote only
	// after this call.
	public void playChord(int keyp) {
		playChordOff(lastnote);
		if (kchord >= 0) {
			// Starting i at 1 skips offset 0, the root; e.g. "m" on root 60 adds 63 and 67.
			for (int i = 1; i < chord[kchord][0]; i++) {
				midichs[0].noteOn(keyp + chord[kchord][i + 1], vel);
			}
		}
		kchord0 = kchord;
	}

	// Stops the upper notes of chord kchord0, counted from lastnote; it does nothing until a chord
	// has been played.
	public void playChordOff(int keyp) {
		if (kchord0 < 0) return;
		for (int i = 1; i < chord[kchord0][0]; i++) {
			midichs[0].noteOff(lastnote + chord[kchord0][i + 1], vel);
		}
	}

	// Body of the PLAY thread; Chord, Fibonacci and any other type all reach run3.
	public void run() { // Button2 clicked
		if (pianotype.equals("Lesson")) {
			run1();
		} else if (pianotype.equals("Random")) {
			run2();
		} else {
			run3();
		}
	}

	// Lesson
	public void run1() {
		// Playback stops through recm and th, which are checked once per row; a thread that th no
		// longer names leaves recm and PLAY to the press that replaced it.
		for (int i = 0; i < nr; i++) {
			// Shown in tf30 as the row now playing.
			nrp = i + 1;
			if (recm != 2 || th != Thread.currentThread()) break;

			s = recs[i][0];
			keyno = recs[i][1];
			int note = recs[i][2];
			vel = recs[i][3];
			long msec = recs[i][4];

			if (keyno == -1) {
				m = "";
			} else {
				m = t[keyno][2];
			}

			// s must lie in -3..3 so that s + 3 is one of cb1's seven indexes. Whether or not the
			// octave change fires cb1's listener, the previous note is stopped: either by that
			// listener before it recomputes lastnote, or by the noteOff below.
			cb1.setSelectedIndex(s + 3);
			sl3.setValue(vel);
			tf33.setText("" + vel);

			midichs[0].noteOff(lastnote, 0);
			midichs[0].noteOn(note, vel);
			lastnote = note;
			pf.repaint();
			try {
				Thread.sleep(msec);
			} catch (InterruptedException e) {}

		}
		midichs[0].noteOff(lastnote, 0);
		playChordOff(lastnote);

		if (th == Thread.currentThread()) {
			btn32.setBackground(colBtn);
			recm = 0;
		}
		nrp = 0;
	}

	// Random
	public void run2() {
		// Clears the area below the keys, then loops until recm or th changes. Every fifth step it
		// plays a random key at octave s, and every step it draws one random shape chosen by cb2.
		Graphics g = panel2.getGraphics();

		w2b = panel2.getWidth();
		h2b = panel2.getHeight() - h2a;
		g.setColor(Color.WHITE);
		g.fillRect(0, h2a, w2b - 1, h2b - 1); // paint bottom panel
		g.setColor(Color.BLUE);
		g.drawRect(0, h2a, w2b - 1, h2b - 1); // draw border

		// Seeded from the clock, so the sequence differs between runs.
		rand.setSeed(new Date().getTime());

		// x1,y1: 直線の始点
		int x1 = w2b / 2, y1 = h2b / 2;
		int n = 0;

		while (true) {
			// With the default spd of 5 each step sleeps 100 ms, so a new note starts every 500
			// ms.
			if (n % 5 == 0) {
				keyno = rand.nextInt(t.length);
				int note = Integer.parseInt(t[keyno][3]) + s * 12;
				m = t[keyno][2];
				midichs[0].noteOff(lastnote, 0); // 旧音消音
				midichs[0].noteOn(note, vel);

				lastnote = note;
				paint2(g);
				panel5.repaint();
			}
			if (recm != 2 || th != Thread.currentThread()) {
				midichs[0].noteOff(lastnote, 0);
				playChordOff(lastnote);
				return;
			} // recm が2以外のとき
			int x2a = rand.nextInt(w2b);
			int y2a = rand.nextInt(h2b);
			g.setColor(colTab[rand.nextInt(colTab.length)]);

			keyindex = cb2.getSelectedIndex();
			int pattern = keyindex;
			// "mix" uses n % 5, cycling through line, circle, rectangle, oval and grid.
			if (keyindex == 5) pattern = n % (item2r.length - 1); // mix
			switch (pattern) {
			case 0:
				g.drawLine(x1, y1 + h2a, x2a, y2a + h2a); // 連続の直線
				x1 = x2a;
				y1 = y2a;
				break;
			case 1:
				int rr = rand.nextInt(h2b) / 3;
				g.fillOval(x2a, y2a + h2a, rr, rr);
				break;
			case 2:
				int x2b = rand.nextInt(w2b);
				int y2b = rand.nextInt(h2b);
				g.fillRect(x2a, y2a + h2a, Math.abs(x2b - x2a) / 3, Math.abs(y2b - y2a) / 3);
				break;
			case 3:
				int x2c = rand.nextInt(w2b);
				int y2c = rand.nextInt(h2b);
				g.fillOval(x2a, y2a + h2a, Math.abs(x2c - x2a) / 3, Math.abs(y2c - y2a) / 3);
				break;
			case 4:
				// Here dx and dy are column and row counts, shadowing the keyboard offsets. Cells
				// are w2b/40 by h2b/20, e.g. 20 px wide on an 800 px panel, and each rectangle
				// snaps to that grid.
				int dx = 40, dy = 20;
				int ix = w2b / dx, iy = h2b / dy;
				g.fillRect(x2a / ix * ix, y2a / iy * iy + h2a, ix, iy); // 格子状の長方形
				break;
			}
			try {
				Thread.sleep((long) (500 / spd));
			} catch (InterruptedException e) {}

			n++;
		}
	}

	// Fibonacci
	public void run3() {
		// Plays F(0), F(1), ... up to F(92) as keys, one step per 1000/spd ms, until the end or
		// until recm or th changes, listing every number so far in four columns of 25 rows.
		long[] ifib = new long[93]; // long に収まる f92 まで
		ifib[0] = 0;
		ifib[1] = 1;
		Graphics g = panel2.getGraphics();
		Font fnt = new Font("Monospaced", Font.PLAIN, 12);

		w2b = panel2.getWidth();
		h2b = panel2.getHeight() - h2a;

		g.setColor(Color.WHITE);
		g.fillRect(0, h2a, w2b - 1, h2b - 1); // paint bottom panel
		g.setColor(Color.BLUE);
		g.drawRect(0, h2a, w2b - 1, h2b - 1); // draw border

		int dx3 = w2b / 4, dy3 = h2b / 25;
		for (int i = 0; i < ifib.length; i++) {
			if (i > 1) {
				ifib[i] = ifib[i - 2] + ifib[i - 1];
			}
			// E.g. F(12) = 144 gives row 0 (C at 48) for range 0 and row 12 (C at 60) for range 1,
			// while F(10) = 55 gives row 19, G, in both.
			if (cb2.getSelectedIndex() == 0) {
				keyno = (int) (ifib[i] % 36);
			} else {
				keyno = (int) (ifib[i] % 12) + 12;
			}
			int note = Integer.parseInt(t[keyno][3]) + s * 12;
			m = t[keyno][2];
			midichs[0].noteOff(lastnote, 0); // 旧音消音
			midichs[0].noteOn(note, vel);

			lastnote = note;
			paint2(g);
			panel5.repaint();

			// The stop check follows the note, so after a stop the current note is ended by the
			// noteOff after the loop.
			if (recm != 2 || th != Thread.currentThread()) break;
			g.setColor(Color.BLUE);
			g.setFont(fnt);
			// k / 25 picks the column and k % 25 the row, e.g. k = 30 goes to column 1, row 5.
			for (int k = 0; k <= i; k++) {
				int xx = dx3 * (k / 25) + 5;
				int yy = h2a + dy3 + dy3 * (k % 25);
				if (k < 10) {
					g.drawString(" " + k + ": " + ifib[k], xx, yy);
				} else {
					g.drawString(k + ": " + ifib[k], xx, yy);
				}
			}
			try {
				Thread.sleep((long) (1000 / spd));
			} catch (InterruptedException e) {}
		}
		if (th == Thread.currentThread()) {
			btn32.setBackground(colBtn);
			recm = 0;
		}
		midichs[0].noteOff(lastnote, 0);
		playChordOff(lastnote);

	}

	// Appends the current note while recording, and always repaints. The first row starts the
	// clock; each later press writes the time since the previous press into the previous row, so
	// presses at 0, 300 and 800 ms leave 300, 500 and the default 500.
	public void record() {
		if (recm == 1) {
			// At most NRMAX-1 rows are kept, the same limit getREC applies.
			if (nr < NRMAX - 1) {
				recs[nr][0] = s;
				recs[nr][1] = keyno;
				recs[nr][2] = lastnote;
				recs[nr][3] = vel;
				if (nr == 0) {
					tmsec0 = new Date().getTime();
				} else {
					tmsec = new Date().getTime();
					long msec = tmsec - tmsec0;
					tmsec0 = tmsec;
					recs[nr-1][4] = (int) msec; // 前のtimeを更新
				}
				recs[nr][4] = 500; // default time(あとの書き換えを期待)
				nr++;
			}
		}
		pf.repaint();
	}

	// Applies the cb2 key signature to the pressed key. If keyno's pitch class is among the first
	// n sharps or flats, keyno moves one row up or down; e.g. with two sharps (F, C), pressing F
	// at row 17 plays F# at row 18, note 66 + s*12. Chord mode, no key or no signature return keyp
	// unchanged.
	public int keyAdjust(int keyp) {
		if (pianotype.equals("Chord")) return keyp;
		if (keyno == -1) return keyp;
		if (keyindex == 0) return keyp;
		int ud = 0;
		int ai = 0;
		// Index 1..7 is that many sharps; 8..14 is one to seven flats, e.g. index 9 gives two
		// flats, B and E.
		if (keyindex < 8) {
			ud = 1;
			ai = keyindex;
		} else {
			ud = -1;
			ai = keyindex - 7;
		}
		for (int i = 0; i < ai; i++) {
			// Pitch classes are distinct within each table, so at most one entry matches and the
			// loop stops there.
			if (ud > 0 && keyno % 12 == keysharp[i] || ud < 0 && keyno % 12 == keyflat[i]) {
				keyno += ud;
				// Stepping off either end of the table moves s by one octave and keyno by 12 rows,
				// for this note only, while s stays within -3..3; past that the sharp or flat is
				// not applied.
				if (keyno < 0 && s > -3) {
					keyno += 12;
					s -= 1;
				}
				if (keyno >= t.length && s < 3) {
					keyno -= 12;
					s += 1;
				}
				if (keyno < 0 || keyno >= t.length) keyno -= ud;
				break;
			}
		}
		// keyno, s and m are changed in place, and the note is rebuilt from them rather than taken
		// from keyp. Each press takes s from cb1 again.
		int notes = Integer.parseInt(t[keyno][3]) + s * 12;
		m = t[keyno][2];

		return notes;
	}

	// Also runs in Chord mode, where it hides REC and its row counter.
	public void setRandom() {
		btn1.setText("iPiano " + pianotype + version);
		btn31.setVisible(false);
		tf30.setVisible(false);
		repaint();
	}

	// Builds chord from chordName by looking each interval name up in ontei; entries past the note
	// count stay 0.
	public void setChord() {
		lab11.setText("  コード名:");
		tf11.setColumns(10);
		btn32.setVisible(false);

		for (int i = 0; i < chord.length; i++) {
			ns = Integer.parseInt(chordName[i][1]);
			chord[i][0] = ns;
			chord[i][1] = 0; // 常に基準音
			for (int j = 1; j < ns; j++) {
				for (int k = 0; k < ontei.length; k++) {
					if (chordName[i][j + 1].equals(ontei[k][0])) {
						chord[i][j + 1] = Integer.parseInt(ontei[k][1]);
						break;
					}
				}
			}
		}
	}

	// PianoPanel
	class JPanel2 extends JPanel {
		/**
		 * Mouse presses and typed keys follow the same path: find the row, apply keyAdjust, stop
		 * lastnote, start the new root and chord, then set lastnote and record.
		 */
		public JPanel2() {
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					x0 = me.getX() - dx;
					y0 = me.getY() - dy;
					// In Chord mode a press below the keys selects a chord instead of a note.
					if (y0 > h2a && pianotype.equals("Chord")) {
						selectChord(me.getX(), me.getY());
						return;
					}
					// Outside the keyboard, only the mute button, in keyboard-relative
					// coordinates, does anything.
					if (x0 < 0 || x0 > xoff + dxoff + dx || y0 < 0 || y0 > 100) {
						if (x0 > xoff && x0 < xoff + dxoff
								&& y0 > yoff && y0 < yoff + dyoff) {
							// 消音ボタン
							midichs[0].noteOff(lastnote, 0);
							playChordOff(lastnote);
						}
						return;
					}

					int keyp = 0; // playing key note#
					keyno = -1; // no key
					s = cb1.getSelectedIndex() - 3; // the octave chosen, which keyAdjust may have left

					// Black keys are tested first because they lie over the upper 65 px of the
					// white keys.
					if (y0 < 65) { // 黒鍵
						for (int i = 0; i < t.length; i++) { // 黒鍵周描画
							if (t[i][5] == "1") {
								int dxx = Integer.parseInt(t[i][6]);
								if (x0 >= Integer.parseInt(t[i][4]) + dxx
										&& x0 <= Integer.parseInt(t[i][4]) + dxx + 20) { // keys
									keyp = Integer.parseInt(t[i][3]) + s * 12;
									m = t[i][2];
									keyno = i;
									break;
								}
							}
						}
					}

					// White keys are 28 px wide on a 30 px pitch, so a press in the 2 px gap, e.g.
					// at x0 = 29, finds no row.
					if (keyno == -1) {
						for (int i = 0; i < t.length; i++) { // 白鍵周描画
							if (t[i][5] == "0" && x0 >= Integer.parseInt(t[i][4])
									&& x0 <= Integer.parseInt(t[i][4]) + 28) { // keys
								keyp = Integer.parseInt(t[i][3]) + s * 12;
								m = t[i][2];
								keyno = i;
								break;
							}
						}
					}
					if (keyno == -1) return; // between or past the keys

					keyp = keyAdjust(keyp);
					midichs[0].noteOff(lastnote, 0); // 旧音消音
					midichs[0].noteOn(keyp, vel);
					playChord(keyp);

					// Set only after playChord so its stop step still finds the previous root.
					lastnote = keyp;

					record();

				}
			});
			// Space mutes; any other character plays the row whose two characters include it.
			addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent ke) {
					if ((""+ke.getKeyChar()).equals(" ")) {
						midichs[0].noteOff(lastnote, 0);
						playChordOff(lastnote);
						return;
					}

					int keyp = 0; // playing key note#
					keyno = -1; // no key
					s = cb1.getSelectedIndex() - 3; // the octave chosen, which keyAdjust may have left
					for (int i = 0; i < t.length; i++) {
						if ((""+ke.getKeyChar()).equals(t[i][0]) || (""+ke.getKeyChar()).equals(t[i][1])) {
							keyp = Integer.parseInt(t[i][3]) + s * 12;
							m = t[i][2];
							keyno = i;
							break;
						}
					}
					if (keyno == -1) {
						return;
					}

					keyp = keyAdjust(keyp);
					// adjusted

					midichs[0].noteOff(lastnote, 0);
					midichs[0].noteOn(keyp, vel);
					playChord(keyp);

					lastnote = keyp;

					record();
				}
			});
		}

		/**
		 * The mute button is drawn last so the keys never cover it.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			paint2(g); // by pf(Piano)

			g.setColor(new Color(128, 255, 128));
			g.fillRect(xoff + dx, yoff + dy, dxoff, dyoff); // 消音ボタン
			g.setColor(Color.BLACK);
			g.drawString("消音", xoff + dx + dxoff / 2 - 10, yoff + dy + 15);
		}
	} // class JPanel2

	// Draws treble and bass staffs with the current note or chord and, in Random and Fibonacci
	// modes, a speed scale whose clicks set spd.
	class JPanel5 extends JPanel { // 楽譜 (Sheet Music)
		Color colBack = new Color(255, 255, 153); // light yellow

		public JPanel5() {
			JTextField tf = new JTextField(8);
			add(tf);
			tf.setEnabled(false);
			tf.setBackground(colBack);
			tf.setBorder(BorderFactory.createEmptyBorder());

			// In applet mode the images are read relative to documentBase; as an application they
			// are read from a path relative to the working directory.
			try {
				if (appletMode == 1) {
					imgG = ImageIO.read(new URL(documentBase, "img/G_clef.gif"));
					imgF = ImageIO.read(new URL(documentBase, "img/F_clef.gif"));
				} else {
					imgG = ImageIO.read(new File("../../img/G_clef.gif"));
					imgF = ImageIO.read(new File("../../img/F_clef.gif"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) { // speed change
					if (pianotype.equals("Fibonacci") || pianotype.equals("Random")) {
						int x = me.getX(), y = me.getY();
						setSpeed(0, x, y, null);
					}
				}
			});
			repaint();
		}

		/**
		 * The local x0, y0 and dx below shadow the Piano fields of the same names.
		 */
		public void paint(Graphics g) {
			super.paint(g);

			g.setColor(colBack);
			g.fillRect(2, 0, 95, h2a);
			g.drawImage(imgG, 3, 15, 45, 80, this);
			g.drawImage(imgF, 8, 90, 45, 80, this);

			if (pianotype.equals("Fibonacci") || pianotype.equals("Random")) {
				setSpeed(1, 0, 0, g);
			}

			int xa = 3;
			int xb = 90;
			int x0 = 63;
			int y0 = 10;
			int dx = 10;
			g.setColor(Color.BLUE);
			// Ledger lines at y 10 and 20 above the treble staff and at 80 for middle C.
			g.drawLine(x0, y0, x0 + 14, y0);
			g.drawLine(x0, y0 + dx, x0 + 14, y0 + dx);
			g.drawLine(x0, y0 + 7 * dx, x0 + 14, y0 + 7 * dx);

			// Treble staff lines lie at y 30..70, bass staff lines at 100..140.
			for (int i = 0; i < 5; i++) { // ト音記号の五線
				g.drawLine(xa, y0 + dx * (2 + i), xb, y0 + dx * (2 + i));
			}

			for (int i = 0; i < 5; i++) { // ヘ音記号の五線
				g.drawLine(xa, y0 + dx * (9 + i), xb, y0 + dx * (9 + i));
			}

			if (kchord < 0) { // kchord < 0 消音
				ns = 1;
			} else {
				ns = chord[kchord][0];
			}
			int yo = -1, yn = y0;
			int keyp = -1;
			for (int i = 0; i < ns; i++) { // all keys
				// Counted like keyno, shifted by the octave.
				keyp = keyno + s * 12;
				if (kchord >= 0)
					keyp += chord[kchord][i + 1];
				// Only a pressed key's notes inside the 37-row table get a staff position; other
				// notes are not drawn.
				if (keyno >= 0 && keyp >= 0 && keyp < t.length) {
					// Starting from 12 staff steps, each white key up to keyp raises the note half
					// a step, and passing row 10 adds one more step to jump from the bass staff to
					// the treble. E.g. row 0 gives y 11.5, drawn at 125 between the bass lines at
					// 120 and 130; row 12 gives y 7, on the middle-C ledger at 80.
					double y = 12.;
					for (int kz = 0; kz < keyp + 1; kz++) { // 白鍵ごとに 0.5 ずつ上げる
						if (t[kz][5] == "0")
							y = y - 0.5;
						if (kz == keyp)
							break;
						if (kz == 10)
							y = y - 1.0;
					}
					yn = (int) (y0 + dx * y + 0.5); // 四捨五入

					// A black key counts no white key of its own, so it sits on the white key
					// below it, marked with a red "#".
					if (t[keyp][5] == "1") { // 左に # を描く
						g.setColor(Color.RED);
						if (yo - yn == dx / 2)
							g.drawString("#", x0 + dx + 12, yn + 4);
						else
							g.drawString("#", x0 - dx, yn + 4);
					}
					g.setColor(Color.GREEN);
					// A single note is drawn as an oval tilted by 30 degrees; chord notes are
					// upright ovals.
					if (ns == 1) { // 斜の音符
						Graphics2D g2 = (Graphics2D) g;
						g2.transform(new AffineTransform(0.866, -0.5, 0.5, 0.866, x0 + 7., yn + 0.));
						g2.fillOval(-5, -4, 10, 8); // 音符
					} else {
						if (yo - yn == dx / 2) {
							g.fillOval(x0 + dx, yn - 4, 10, 8); // 音符
						} else {
							g.fillOval(x0, yn - 4, 10, 8); // 音符
						}
					}
					// When a note is one staff step above the one before, it and its sharp move
					// right so adjacent notes don't overlap; yn = -1 then keeps the next note from
					// being moved as well.
					if (yo - yn == dx / 2)
						yn = -1; // -1 をセット
					yo = yn;
				}
			}
		}

		/**
		 * With m2 0 it handles a click at (x2, y2); with m2 1 it draws the scale with g2. The
		 * scale runs from yab to ybb in the lower third, e.g. 430..570 on a 600 px panel, where a
		 * click at y 500 sets spd to 1 + 9*70/140 = 5.5, clamped to 1..10.
		 */
		public void setSpeed(int m2, int x2, int y2, Graphics g2) {
			int w2b = getWidth();
			int h2b = getHeight();
			int dy2s = h2b / 20;
			int yab = h2b * 2 / 3 + dy2s;
			int ybb = h2b - dy2s;
			if (m2 == 0) {
				if (x2 > w2b / 2 - 5 && x2 < w2b / 2 + 5 && y2 > yab - 5 && y2 < ybb + 5) {
					spd = 1 + 9. * (y2 - yab) / (ybb - yab);
					if (spd < 1) spd = 1;
					if (spd > 10) spd = 10;
					repaint();
				}
			} else {
				g2.setColor(colBack);
				g2.drawString("speed: " + df1.format(spd), w2b / 10, h2b * 2 / 3);
				g2.drawLine(w2b / 2, yab, w2b / 2, ybb);
				for (int i = 1; i <= 10; i++) {
					int y3 = yab + (h2b / 3 - 2 * dy2s) * (i - 1) / 9;
					g2.drawLine(w2b / 2 - 5, y3, w2b / 2, y3);
					g2.drawString("" + i, w2b / 2 + 3, y3 + 5);
				}
				g2.setColor(Color.RED);

				// Red dot placed on the scale at the current spd.
				g2.fillOval(w2b / 2 - 2, yab + (int) ((ybb - yab) * (spd - 1) / 9. - 2), 4, 4);
			}
		}

	} // class JPanel5

	// Modal editor showing recs as text, one row per line, which can be edited and parsed back.
	class MyDialog extends JDialog implements ActionListener {
		MyDialog mdl;
		JTextArea ta;
		JMenuItem mc, mp;

		public MyDialog() {
			super(jfr, "REC 内容", true);
			setSize(400, 300);
			setLocationRelativeTo(pf);
			mdl = this;

			setLayout(new BorderLayout());
			ta = new JTextArea(10, 30);
			ta.setFont(new Font("Monospaced", Font.PLAIN, 15));
			add(new JScrollPane(ta), BorderLayout.CENTER);

			JButton b = new JButton("REC 内容変更");
			add(b, BorderLayout.SOUTH);

			ta.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					if (me.getButton() != MouseEvent.BUTTON3) return;
					JPopupMenu menu = new JPopupMenu();
					mc = new JMenuItem("コピー");
					menu.add(mc);
					mc.addActionListener(mdl);
					mp = new JMenuItem("貼り付け");
					menu.add(mp);
					mp.addActionListener(mdl);
					menu.show(ta, me.getX(), me.getY());
				}
			});
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					System.out.println("REC in MyDialog");
					getREC();
				}
			});

			// Header line; getREC skips it by starting after the first newline.
			ta.append("     i:      s keyno  note   vol  msec\n");
			for (int i = 0; i < nr; i++) {
				String str = str6(i)+": "+str6(recs[i][0])+str6(recs[i][1])+str6(recs[i][2])
						+str6(recs[i][3])+str6(recs[i][4])+"\n";
				ta.append(str);
			}

			// The dialog is modal, so setVisible blocks until it closes; the text must be filled
			// in before this call.
			setVisible(true); // must be here
			System.out.println("MyDialog");
		}

		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == mc) {
				ta.copy();
			} else if (ae.getSource() == mp) {
				ta.paste();
			}
		}

		/**
		 * Right-aligns in six characters, e.g. 500 becomes "   500"; longer numbers keep only
		 * their last six characters.
		 */
		String str6(int a) {
			String b = "      "+a;
			return b.substring(b.length()-6);
		}

		// get records from ta and set
		void getREC() {
			// Replaces recs with the rows parsed from the text. Parsing skips the first line and
			// stops at the first line that does not split into seven fields, at NRMAX - 1 rows, or
			// at the end.
			System.out.println("+++ getREC +++ nr = "+nr);
			String txt = ta.getText();
			// A final newline makes the last line count.
			if (!txt.endsWith("\n")) txt += "\n";
			int ipos = txt.indexOf('\n');
			if (ipos < 0) return;
			nr = 0;
			while (ipos+1 < txt.length()) {
				txt = txt.substring(ipos + 1);
				ipos = txt.indexOf('\n');
				if (ipos < 0) break;
				// A row such as "     0:      0    12    60    64   500" splits into an empty
				// field, "0:" and five numbers; only the five numbers are kept.
				String fld[] = txt.substring(0, ipos).split(" +");
				if (fld.length != 7) break;
				for (int j = 0; j < 5; j++) {
					recs[nr][j] = Integer.parseInt(fld[j+2]);
				}
				checkKeyno(nr);
				nr++;
				if (nr >= NRMAX-1) break;
			}
			pf.repaint();
			System.out.println("--- getREC --- nr = "+nr);
		}


		/**
		 * Makes keyno agree with note = 48 + keyno + 12*s; e.g. s 0 and note 60 require keyno 12.
		 * A keyno inside the table is rewritten directly, one up to 36 rows outside moves whole
		 * octaves into s, and anything further is only reported.
		 */
		void checkKeyno(int n) {
			int keynox = recs[n][2] - recs[n][0] * 12 - 48;
			if (keynox != recs[n][1]) {
				System.out.println("keyno != note-s*12-48 at n = "+n);
				if (keynox >= 0 && keynox < t.length) {
					recs[n][1] = keynox;
				} else if (keynox >= -36 && keynox <= t.length+36) { // できるだけ範囲内になるように修正
					// Whole octaves move from keyno to s: -1 gives s-1 and keyno 11, 37 s+1 and 25.
					int octaves = keynox < 0 ? (keynox-11)/12 : (keynox-25)/12;
					// Java integer division rounds toward zero, so keynox -13 gives -24/12 = -2,
					// meaning s-2 and keyno 11, and 49 gives 24/12 = 2, meaning s+2 and keyno 25.
					recs[n][0] += octaves;
					recs[n][1] = keynox-octaves*12;
				} else {
					System.out.println("cannot modify s&keyno at n = "+n);
				}
			}
		}

	} // class MyDialog

} // class Piano
