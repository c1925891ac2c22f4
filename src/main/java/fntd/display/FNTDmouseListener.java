/*
 * Zooms and pans an ImageJ canvas with the mouse. A plain click zooms in with the first button and
 * out with any other, centred on the click point, while a drag moves the visible part of the
 * image. Shift-clicks only print a message.
 */
package fntd.display;

import ij.gui.ImageCanvas;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class FNTDmouseListener implements MouseListener{
	ImageCanvas ic;
	/**
	 * Screen position of the last press, which mouseReleased uses to measure the drag.
	 */
	int x, y;

	public FNTDmouseListener(ImageCanvas ic) {
		this.ic = ic;
	}
	
	@Override
	public void mouseClicked(MouseEvent me) {
		int xC = me.getX();
		int yC = me.getY();
		if(me.isShiftDown()) {
			if(me.getButton() == MouseEvent.BUTTON1) {
				System.out.println("Track dazu");
			} else {
				System.out.println("Track weg");
			}
		} else {
			if(me.getButton() == MouseEvent.BUTTON1) {
				ic.zoomIn(xC,yC);
			} else {
				ic.zoomOut(xC,yC);
			}
		}	
	}

	@Override
	public void mousePressed(MouseEvent me) {
		x = me.getX();
		y = me.getY();
	}

	@Override
	public void mouseReleased(MouseEvent me) {
	    // dx is press minus release, so dragging left by 40 screen pixels at magnification 2 gives
	    // dx 20 image pixels and moves the source rectangle 20 pixels right, with the image
	    // following the cursor. A click without movement gives zero and pans nothing.
	    int dx = x - me.getX();
	    int dy = y - me.getY();
	    if (dx!=0 || dy!=0) {
			double magnification = ic.getMagnification();
			dx = (int)Math.round(dx/magnification);
			dy = (int)Math.round(dy/magnification);
	        Rectangle r = ic.getSrcRect();
	        
			// pan the source rectangle, clamped to the image bounds
			if (dx<0) {
				if (r.x+dx<0)
					r.x = 0;
				else
					r.x += dx;
			} else if ((r.x+r.width+dx)>ic.getImage().getWidth())
				r.x = ic.getImage().getWidth()-r.width;
			else
				r.x += dx;
			if (dy<0) {
				if (r.y+dy<0)
					r.y = 0;
				else
					r.y += dy;
			} else if ((r.y+r.height+dy)>ic.getImage().getHeight())
				r.y = ic.getImage().getHeight()-r.height;
			else
				r.y += dy;
			ic.setSourceRect(r);
			ic.repaint();
	    }
	    
	}

	@Override
	public void mouseEntered(MouseEvent me) {
	}

	@Override
	public void mouseExited(MouseEvent me) {
	}

}
