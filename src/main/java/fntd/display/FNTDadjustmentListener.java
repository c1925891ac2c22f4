/*
 * Whenever a stack scrollbar of the window moves, the overlay for the new position is applied and
 * redrawn, so markers stay matched to the shown channel, frame or slice.
 */
package fntd.display;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class FNTDadjustmentListener implements AdjustmentListener{
	FNTDdisplay fd;
	
	public FNTDadjustmentListener(FNTDdisplay fd) {
		this.fd = fd;
	}
	@Override
	public void adjustmentValueChanged(AdjustmentEvent ae) {
		// update overlays
		fd.setOverlay();
		fd.image.updateAndDraw();
	}



}
