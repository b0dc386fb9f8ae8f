import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.SwingUtilities;

public class CollaborationHandler implements Runnable {
	private Thread thread = new Thread(this);
	private InetAddress addr;
	private int myPort;
	private int remotePort;
	private volatile Boolean fetch = true;
	private Paper canvas;
	private DatagramSocket socket;

	private Whiteboard whiteboard;
	// Connection error raised before the whiteboard was attached
	private String connectionError;

	public CollaborationHandler(String host, int myPort, int remotePort) {
		this.myPort = myPort;
		this.remotePort = remotePort;
		try {
			// Establish bi-directional UDP Connection
			addr = InetAddress.getByName(host);
			socket = new DatagramSocket(myPort);
			// Connecting also limits receive to packets from this host and port.
			socket.connect(addr, remotePort);
		} catch (Exception e) {
			// No whiteboard is attached during construction, so the message is kept for
			// setWhiteboard to show.
			connectionError = "Could not connect to " + host
					+ " at port " + remotePort;
			if (whiteboard != null) {
				whiteboard.updateMessageLabel(connectionError);
			}
		}
	}

	// Receive thread
	public void run() {
		while (fetch) {
			try {
				/* Receive data packet */
				DatagramPacket packet;
				// Datagrams longer than 5000 bytes are truncated, so their deserialization fails
				// and the packet is dropped.
				byte[] receiveData = new byte[5000];
				packet = new DatagramPacket(receiveData, receiveData.length);
				socket.receive(packet);

				/* Deserialize MouseEvent and send it to Interface */
				ByteArrayInputStream bytes = new ByteArrayInputStream(
						receiveData);
				ObjectInputStream objects = new ObjectInputStream(
						new BufferedInputStream(bytes)) {
					// Every class descriptor in the stream passes here, including MouseEvent's
					// superclasses, so both supertypes and subtypes are accepted; any other class
					// aborts the read and the packet is skipped.
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						Class<?> type = super.resolveClass(desc);
						if (!isEventClass(type)) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected class in event data");
						}
						return type;
					}
				};
				MouseEvent mEvent = (MouseEvent) objects.readObject();
				objects.close();
				// Ignore empty events
				if (mEvent != null) {
					eventRecieved(mEvent);
				}
			} catch (IOException | ClassNotFoundException e) {
			}
		}
	}

	public void sendEvent(MouseEvent e) {
		try {
			/* Serialize MouseEvent */
			ByteArrayOutputStream b = new ByteArrayOutputStream(5000);
			ObjectOutputStream o = new ObjectOutputStream(
					new BufferedOutputStream(b));
			o.flush();
			o.writeObject(e);
			// Without this flush the BufferedOutputStream could hold bytes back from toByteArray.
			o.flush();

			/* Prepare and send UDP data packet */
			byte[] sendData = b.toByteArray();
			DatagramPacket packet = new DatagramPacket(sendData,
					sendData.length, addr, remotePort);
			socket.send(packet);
			o.close();
		} catch (Exception ex) {
		}

	}

	/**
	 * Arrays are accepted only with a primitive component type.
	 */
	private static boolean isEventClass(Class<?> type) {
		if (type.isArray()) {
			return type.getComponentType().isPrimitive();
		}
		return type.isAssignableFrom(MouseEvent.class)
				|| MouseEvent.class.isAssignableFrom(type);
	}

	/**
	 * Runs on the receive thread and hands the point to the event dispatch thread, which paints
	 * the canvas.
	 */
	public void eventRecieved(MouseEvent e) {
		SwingUtilities.invokeLater(() -> canvas.addPoint(e.getPoint()));
	}

	public void CloseConnection(){
		fetch = false;
		// Closing the socket ends a blocking receive, so the loop stops.
		if (socket != null) {
			socket.close();
		}
	}
	
	public void setWhiteboard(Whiteboard whiteboard) {
		this.whiteboard = whiteboard;
		if (whiteboard != null && connectionError != null) {
			whiteboard.updateMessageLabel(connectionError);
		}
	}
	
	public void setCanvas(Paper canvas) {
		this.canvas = canvas;
		// The receive thread starts only if the socket was set up, and only once there is a
		// canvas; packets that came before wait in the socket.
		if (socket != null && socket.isConnected()) {
			thread.start();
		}
	}
}
