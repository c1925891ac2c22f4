/*
 * After each wheel movement, the overlay for the image's current position is applied and the image
 * is redrawn, keeping markers on the shown slice.
 */
package fntd.display;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class FNTDmouseWheelListener implements MouseWheelListener {
    FNTDdisplay fd;

	public FNTDmouseWheelListener(FNTDdisplay fd) {
		this.fd = fd;
	}
	
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		fd.setOverlay();
		fd.image.updateAndDraw();
		
	}

}
