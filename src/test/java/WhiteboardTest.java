/*
 * JUnit tests that drive Whiteboard windows, Paper canvases and CollaborationHandler over loopback
 * UDP. Peer sockets send serialized objects (mouse events, a Point) to a board's port, while local
 * presses and drags are dispatched straight to the Paper. Drawing is checked by painting the Paper
 * into an offscreen image on the event thread and looking for non-white pixels at a point. Because
 * received points arrive on another thread, most checks poll until a deadline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class WhiteboardTest {

	/**
	 * Frame.getFrames also returns disposed frames, so disposing all of them after each test lets
	 * later tests tell their own windows apart by isDisplayable.
	 */
	@After
	public void closeWindows() {
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	@Test
	public void mainOpensWindowThatDrawsPeerEventsAndReportsBadArguments() throws Exception {
		// The three arguments are the board's own port, the peer host and the remote port.
		int myPort = freePort();
		try (DatagramSocket peer = new DatagramSocket(freePort())) {
			Whiteboard.main(new String[] { "" + myPort, "127.0.0.1", "" + peer.getLocalPort() });
			Whiteboard w = null;
			for (Frame f : Frame.getFrames()) {
				// If more than one displayable Whiteboard exists, the last one found is used.
				if (f instanceof Whiteboard && f.isDisplayable()) {
					w = (Whiteboard) f;
				}
			}
			send(peer, myPort, event(MouseEvent.MOUSE_PRESSED, 30, 40));
			assertTrue(waitDrawn(part(w, Paper.class), 30, 40, 5000));
		}
		// System.err is swapped to capture the usage message, and the finally block restores it
		// even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			Whiteboard.main(new String[] { "x" });
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("Usage: java Whiteboard myPort host remotePort"));
	}

	@Test
	public void pressAndDragDrawLocally() throws Exception {
		// Nothing listens on the remote port, so only local drawing is observed.
		Paper paper = part(new Whiteboard(freePort(), "127.0.0.1", freePort()), Paper.class);
		assertFalse(drawn(paper, 10, 10));
		paper.dispatchEvent(event(MouseEvent.MOUSE_PRESSED, 10, 10));
		paper.dispatchEvent(event(MouseEvent.MOUSE_DRAGGED, 20, 30));
		assertTrue(drawn(paper, 10, 10));
		assertTrue(drawn(paper, 20, 30));
	}

	@Test
	public void twoWhiteboardsDrawEachOthersPoints() throws Exception {
		int a = freePort(), b = freePort();
		Paper pa = part(new Whiteboard(a, "127.0.0.1", b), Paper.class);
		Paper pb = part(new Whiteboard(b, "127.0.0.1", a), Paper.class);
		pa.dispatchEvent(event(MouseEvent.MOUSE_PRESSED, 10, 10));
		pb.dispatchEvent(event(MouseEvent.MOUSE_DRAGGED, 50, 60));
		// Each board sends its own points to the other's port, so pb shows pa's press and pa shows
		// pb's drag.
		assertTrue(waitDrawn(pb, 10, 10, 5000));
		assertTrue(waitDrawn(pa, 50, 60, 5000));
	}

	@Test
	public void otherClassesAreSkippedAndLaterEventsStillDrawn() throws Exception {
		int myPort = freePort();
		try (DatagramSocket peer = new DatagramSocket(freePort())) {
			Paper paper = part(new Whiteboard(myPort, "127.0.0.1", peer.getLocalPort()), Paper.class);
			// The test requires that a serialized object which is not a MouseEvent leaves no dot
			// and does not stop later packets from being drawn.
			send(peer, myPort, new Point(5, 5));
			send(peer, myPort, event(MouseEvent.MOUSE_DRAGGED, 30, 30));
			assertTrue(waitDrawn(paper, 30, 30, 5000));
			assertFalse(drawn(paper, 5, 5));
		}
	}

	@Test
	public void pointThatArrivesBeforeCanvasIsDrawnOnceAttached() throws Exception {
		int myPort = freePort();
		try (DatagramSocket peer = new DatagramSocket(freePort())) {
			// Here the host comes first, then the port this handler receives on, then the peer's
			// port.
			CollaborationHandler handler = new CollaborationHandler("127.0.0.1", myPort, peer.getLocalPort());
			send(peer, myPort, event(MouseEvent.MOUSE_PRESSED, 10, 10));
			Thread.sleep(300); // the point is there before the canvas
			Paper paper = new Paper(handler);
			// A nonzero size is needed because drawn() builds a BufferedImage of the Paper's size,
			// which cannot be zero.
			paper.setSize(100, 100);
			handler.setCanvas(paper);
			assertTrue(waitDrawn(paper, 10, 10, 5000));
		}
	}

	@Test
	public void paperPaintsWhilePeerPointsArrive() throws Exception {
		int myPort = freePort();
		try (DatagramSocket peer = new DatagramSocket(freePort())) {
			Paper paper = part(new Whiteboard(myPort, "127.0.0.1", peer.getLocalPort()), Paper.class);
			for (int i = 0; i < 1000; i++) {
				send(peer, myPort, event(MouseEvent.MOUSE_DRAGGED, i % 500, 100 + i / 5));
				// Painting between sends makes painting overlap with points being added by the
				// receiving thread.
				drawn(paper, 0, 0);
			}
			// The last point is i = 999: 999 % 500 = 499 and 100 + 999 / 5 = 299.
			assertTrue(waitDrawn(paper, 499, 299, 5000));
		}
	}

	@Test
	public void takenPortIsShownInLabel() throws Exception {
		int remotePort = freePort();
		try (DatagramSocket taken = new DatagramSocket(freePort())) {
			// The board's own port is already held by another socket. The expected label names the
			// host and the remote port, not the taken port.
			Whiteboard w = new Whiteboard(taken.getLocalPort(), "127.0.0.1", remotePort);
			assertEquals("Could not connect to 127.0.0.1 at port " + remotePort, part(w, JLabel.class).getText());
		}
	}

	@Test
	public void closedConnectionDrawsNoMorePoints() throws Exception {
		int myPort = freePort();
		try (DatagramSocket peer = new DatagramSocket(freePort())) {
			Whiteboard w = new Whiteboard(myPort, "127.0.0.1", peer.getLocalPort());
			Paper paper = part(w, Paper.class);
			send(peer, myPort, event(MouseEvent.MOUSE_PRESSED, 10, 10));
			assertTrue(waitDrawn(paper, 10, 10, 5000));
			// The handler field is private, so it is read by reflection.
			Field handler = Whiteboard.class.getDeclaredField("handler");
			handler.setAccessible(true);
			((CollaborationHandler) handler.get(w)).CloseConnection();
			Thread.sleep(300); // let the close end the blocked receive
			send(peer, myPort, event(MouseEvent.MOUSE_PRESSED, 20, 20));
			assertFalse(waitDrawn(paper, 20, 20, 1000));
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port. The socket is closed on return so the port can be
		// bound again.
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static MouseEvent event(int id, int x, int y) {
		// The source panel is throwaway. The event has time 0, modifiers 0 and click count 1.
		return new MouseEvent(new JPanel(), id, 0, 0, x, y, 1, false);
	}

	private static void send(DatagramSocket from, int port, Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ObjectOutputStream flushes it before the bytes are read, so each datagram
		// carries one complete stream with its header.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		from.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), port));
	}

	private static <T> T part(Whiteboard w, Class<T> type) {
		// Only the direct children of the content pane are searched, and the first match is
		// returned.
		for (Component c : w.getContentPane().getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	// A dot at (x, y) fills part of the 2x2 square from there.
	private static boolean drawn(Paper paper, int x, int y) {
		BufferedImage image = new BufferedImage(paper.getWidth(), paper.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		try {
			// invokeAndWait runs paint on the event dispatch thread and blocks until it finishes.
			// Any failure is rethrown as a test failure.
			SwingUtilities.invokeAndWait(() -> paper.paint(g));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		g.dispose();
		for (int i = 0; i < 4; i++) {
			// i runs 0..3 over (x,y), (x+1,y), (x,y+1) and (x+1,y+1); for example i = 3 gives
			// (x+1, y+1). Alpha is masked off, so any non-white pixel counts.
			if ((image.getRGB(x + i % 2, y + i / 2) & 0xffffff) != 0xffffff) {
				return true;
			}
		}
		return false;
	}

	private static boolean waitDrawn(Paper paper, int x, int y, long millis) throws InterruptedException {
		// The method polls every 20 ms, so a point that never appears costs the full timeout.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (drawn(paper, x, y)) {
				return true;
			}
		}
		return false;
	}
}
