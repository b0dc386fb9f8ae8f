/*
 * Draws a white panel of two-pixel black dots, one per distinct point. A local press or drag adds
 * the point, repaints and passes the event to the CollaborationHandler to send; points from the
 * remote side come in through addPoint, which the handler queues on the event dispatch thread.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JPanel;

class Paper extends JPanel {
	/**
	 * A set, so a spot pressed or dragged over twice is stored and painted only once.
	 */
	private HashSet<Point> points = new HashSet<Point>();
	private MouseListener mlistener;
	private MouseMotionListener mmlistener;
	private CollaborationHandler handler;

	public Paper(CollaborationHandler handler) {
		this.handler = handler;
		setBackground(Color.white);

		mlistener = new PressListener();
		mmlistener = new DragListener();

		addMouseListener(mlistener);
		addMouseMotionListener(mmlistener);
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.setColor(Color.black);
		Iterator<Point> i = points.iterator();
		while (i.hasNext()) {
			Point p = i.next();
			g.fillOval(p.x, p.y, 2, 2);
		}
	}

	public void addPoint(Point p) {
		points.add(p);
		// Repaint only schedules a redraw; paintComponent then draws every stored point.
		repaint();
	}

	class PressListener extends MouseAdapter {
		
		public void mousePressed(MouseEvent e) {
			addPoint(e.getPoint()); //Paint the point locally
			handler.sendEvent(e); //Send the point to the remote user
		}

	}

	class DragListener extends MouseMotionAdapter {
		
		public void mouseDragged(MouseEvent e) {
			addPoint(e.getPoint()); //Paint the point locally
			handler.sendEvent(e); //Send the point to the remote user
		}
	
	}

}
