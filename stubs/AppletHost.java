// Stand-in for a browser's applet plug-in, which does not run here. It does the host's part for
// Piano and no more: it builds the applet with Piano(), is its AppletStub (the parameter
// pianotype is the first argument, the document and code base the working folder), puts it in
// an 810 x 630 window, then calls init() and start() and shows the window. Run from the root:
//     java -cp target/classes stubs/AppletHost.java Chord
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
	String pianotype;
	URL base;

	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost();
		host.pianotype = args[0];
		host.base = new File("").getAbsoluteFile().toURI().toURL();
		Piano applet = new Piano();
		applet.setStub(host);
		JFrame frame = new JFrame("iPiano");
		frame.getContentPane().add(applet);
		frame.setSize(810, 630);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return name.equals("pianotype") ? pianotype : null; }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) { }
}
