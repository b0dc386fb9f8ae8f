/*
 * Opens the whiteboard window with a status label at the bottom and a Paper in the center, both
 * tied to one CollaborationHandler. main reads up to three arguments (myPort, host, remotePort),
 * keeping the defaults for any not given, and then builds the frame.
 */
import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class Whiteboard extends JFrame {

	private Paper canvas;
	private JLabel messageLabel = new JLabel();
	private CollaborationHandler handler;

	public Whiteboard(int myPort, String host, int remotePort) {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Container content = getContentPane();
		content.add(messageLabel, BorderLayout.SOUTH);

		handler = new CollaborationHandler(host, myPort, remotePort);
		// Attached before the canvas so that a failed connection shows in the label; setCanvas
		// then starts the receive thread.
		handler.setWhiteboard(this);
		Paper paper = new Paper(handler);
		handler.setCanvas(paper);

		content.add(paper, BorderLayout.CENTER);
		this.setSize(640, 480);
		this.setVisible(true);
	}
	
	public void updateMessageLabel(String message) {
		messageLabel.setText(message);
	}
	

	public static void main(String args[]) {
		String host = "127.0.0.1";
		int myPort = 2000;
		int remotePort = 2000;
		try {
			switch(args.length){
				case 1:
					myPort = Integer.parseInt(args[0]);
					break;
				case 2:
					myPort = Integer.parseInt(args[0]);
					host = args[1];
					break;
				case 3:
					myPort = Integer.parseInt(args[0]);
					host = args[1];
					remotePort = Integer.parseInt(args[2]);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			System.err
					.println("Invalid arguments. Usage: java Whiteboard myPort host remotePort");
		}

		new Whiteboard(myPort, host, remotePort);
	}

}
