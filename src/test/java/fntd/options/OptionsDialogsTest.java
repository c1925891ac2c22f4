/*
 * Each check registers an answer with Dialogs.answer before it calls getValuesViaDialog, because
 * that call blocks until the modal dialog closes. Button 0 serves as OK and button 1 as Cancel.
 * Reset followed by Cancel must keep the values set beforehand, while reset followed by OK must
 * bring back the defaults.
 */
package fntd.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.Dialogs;

import ij.gui.GenericDialog;

import java.awt.event.ActionEvent;

import org.junit.Test;

/**
 * Answers the options dialogs as a user does; the dialogs need a display.
 */
public class OptionsDialogsTest {

	/** Presses "Reset all to default", then OK or Cancel, in the next options dialog. */
	static void resetThen(boolean ok) {
		Dialogs.answer(GenericDialog.class, gd -> {
			// The reset button runs through its listeners before the dialog closes, so OK then
			// reads the reset fields.
			Dialogs.click(Dialogs.button(gd, "Reset all to default"));
			// Passing a dialog button as the event source closes the dialog as if that button were
			// pressed.
			gd.actionPerformed(new ActionEvent(gd.getButtons()[ok ? 0 : 1], ActionEvent.ACTION_PERFORMED, ""));
		});
	}

	@Test(timeout = 60000)
	public void resetShowsDefaultsThatOnlyOKTakes() {
		ProcessingOptions p = new ProcessingOptions();
		p.criticalDistance = 4.5;
		p.minNoSlices = 3;
		p.amplitudeMethod = "sum";
		resetThen(false);
		p.getValuesViaDialog();
		assertEquals(4.5, p.criticalDistance, 0);
		assertEquals(3, p.minNoSlices);
		assertEquals("sum", p.amplitudeMethod);
		resetThen(true);
		p.getValuesViaDialog();
		// 7, 0 and "maximum" are the defaults that reset shows.
		assertEquals(7, p.criticalDistance, 0);
		assertEquals(0, p.minNoSlices);
		assertEquals("maximum", p.amplitudeMethod);

		RunOptions r = new RunOptions();
		r.dataPath = "data";
		r.idLength = 9;
		r.distributionPlots = false;
		r.useCluster = "No";
		resetThen(false);
		r.getValuesViaDialog();
		assertEquals("data", r.dataPath);
		assertEquals(9, r.idLength);
		resetThen(true);
		r.getValuesViaDialog();
		assertEquals(".", r.dataPath);
		assertEquals(6, r.idLength);
		assertTrue(r.distributionPlots);
		assertEquals("Sample-wise", r.useCluster);
	}

	@Test(timeout = 60000)
	public void trackerDialogKeepsAbsoluteThreshold() {
		TrackerOptions t = new TrackerOptions();
		t.absoluteThreshold = true;
		// OK at once, so the checkbox, shown with the current value, must come back unchanged.
		Dialogs.answer(GenericDialog.class, gd -> gd.actionPerformed(new ActionEvent(gd.getButtons()[0], ActionEvent.ACTION_PERFORMED, "")));
		t.getValuesViaDialog();
		assertTrue(t.absoluteThreshold);
	}
}
