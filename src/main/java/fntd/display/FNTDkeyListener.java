/*
 * Typing c opens ImageJ's Brightness/Contrast tool, and the space bar toggles whether the
 * display's overlay is hidden.
 */
package fntd.display;

import ij.IJ;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class FNTDkeyListener implements KeyListener{

    FNTDdisplay fd;

	public FNTDkeyListener(FNTDdisplay fd) {
		this.fd = fd;
	}
	
	@Override
    public void keyTyped(KeyEvent ke) {
		if ((ke.getKeyChar()=='c') ) {
			IJ.run("Brightness/Contrast...");
		}
		if (ke.getKeyChar()==' ') {
			fd.image.setHideOverlay(!fd.image.getHideOverlay());
		}
	}

	@Override
	public void keyPressed(KeyEvent ke) {
	}

	@Override
	public void keyReleased(KeyEvent ke) {
	}	
}
