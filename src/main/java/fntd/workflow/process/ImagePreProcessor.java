/*
 * Prepares an image for tracking by converting it to 32-bit float, optionally dropping the first
 * slice, and splitting it into a background image and a net image. The split uses Mosaic
 * background subtraction, or for any other setting an unchanged copy paired with an all-zero
 * background of the same hyperstack shape. All work runs in the constructor, so both getters are
 * valid as soon as it returns.
 */
package fntd.workflow.process;

import fntd.background.FNTDbackgroundSubtractor;
import fntd.options.FNTDoptions;
import fntd.utils.FirstSliceRemover;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;

public class ImagePreProcessor
{
	ImagePlus img, bimg, nimg;
	FNTDoptions options;
	
	public ImagePreProcessor(ImagePlus img, FNTDoptions options) throws InterruptedException
	{
		this.img = img;
		this.options = options;
		run();
	}
	
	/**
	 * The duplicate is taken before conversion so that the unconverted pixels can be put back into
	 * img at the end.
	 */
	private void run() throws InterruptedException
	{
		// keep a duplicate of the (unprocessed) image
		ImagePlus imgCopy = img.duplicate();

		// convert to FloatProcessor if necessary
		if (img.getType() != ImagePlus.GRAY32) { 
			// The conversion happens in place, so the caller's ImagePlus becomes 32-bit as well.
			ImageConverter ic = new ImageConverter(img);
			ic.convertToGray32();				
		}
		
		// removeFirstSlice, if necessary
		if (options.processingOptions.removeFirstSlice) {
			img = FirstSliceRemover.remove(img);
		} 
		
		
		if (options.correctionOptions.correctSaturation) {
			System.out.println("Saturation correction not yet implemented.");
		} 
		
		if (options.correctionOptions.useAdjustedCountRate) {
			System.out.println("Adjusted countrate not yet implemented.");
		}

		// background subtraction, if necessary
		if (options.correctionOptions.correctionBackground.equals("Mosaic")) {
			// Only the exact string "Mosaic" selects real subtraction; a null setting would throw
			// here.
			FNTDbackgroundSubtractor backgroundSubtractor = new FNTDbackgroundSubtractor(img, options);
			bimg = backgroundSubtractor.getBackgroundImage();
			nimg = backgroundSubtractor.getProcessedImage();
		} else {
			// create dummy image
			nimg = img.duplicate();  	

			ImageStack stack = new ImageStack(img.getWidth(),img.getHeight());
			// One zero-filled plane is added per channel, slice and frame, for example 2 x 5 x 3 =
			// 30 planes, so the count matches nimg and setDimensions below accepts it.
			for (int i=0; i<(nimg.getNChannels()*nimg.getNSlices()*nimg.getNFrames()); i++) {
				FloatProcessor fp = new FloatProcessor(img.getWidth(), img.getHeight());
				fp.setValue(0.0d); 
				fp.fill(); 
				stack.addSlice(fp);
			}
			bimg = new ImagePlus("",stack);
			bimg.setDimensions(nimg.getNChannels(), nimg.getNSlices(), nimg.getNFrames());
			bimg.setOpenAsHyperStack(true);
		}

		// set titles
		bimg.setTitle("Background - "+img.getTitle());
		nimg.setTitle("Processed net - "+img.getTitle());
		imgCopy.setTitle("Original - "+img.getTitle());
		// The titles are taken from the processed img before it is swapped back to the untouched
		// duplicate.
		img = imgCopy;
	}
	
	public ImagePlus getBackgroundImage() {
		return bimg;
	}
	
	public ImagePlus getProcessedNetImage() {
		return nimg;
	}
}
