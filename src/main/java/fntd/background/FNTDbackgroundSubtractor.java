/*
 * Estimates a smooth, spatially varying background for every plane of a 32-bit hyperstack and
 * subtracts it. Each channel, slice and frame is handled on its own thread by a
 * BackgroundSubtractorUnit. The unit samples a coarse grid of local histogram modes, interpolates
 * between the grid points, blurs the result with a Gaussian, and subtracts it from a copy of the
 * plane. The outer class counts finished units with a latch that it shares with a progress thread.
 * It then stacks the backgrounds and the corrected planes, in their original hyperstack order,
 * into two new images.
 */
package fntd.background;

import fntd.display.FNTDprogress;
import fntd.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FNTDbackgroundSubtractor
{
   private ImagePlus img = null;
   private FNTDoptions fo;
   /**
    * Both output images stay null until process() has finished, and the constructor runs process()
    * before it returns.
    */
   private ImagePlus bimg;
   private ImagePlus nimg;
   
   /**
    * Runs the whole pipeline synchronously, so both getters are ready once construction ends;
    * latch.await() can throw InterruptedException.
    */
   public FNTDbackgroundSubtractor(ImagePlus orgImp, FNTDoptions options) throws InterruptedException
   {
      img = orgImp;
      fo = options;
      process();
   }

   public ImagePlus getProcessedImage()
   {
      return nimg;
   }
   
   public ImagePlus getBackgroundImage()
   {
      return bimg;
   }
    
    private void process() throws InterruptedException
    {
        FNTDprogress.startMessage("Calculating and subtracting background...");
        // define general parameters
        final int vNoOfSlices = img.getNSlices();
        final int vNoOfFrames = img.getNFrames();
        final int vNoOfChannels = img.getNChannels();
        final ImageStack resIms = new ImageStack(img.getWidth(), img.getHeight());
        final ImageStack bkgIms = new ImageStack(img.getWidth(), img.getHeight());
        
        // One job per plane, e.g. 2 channels × 5 slices × 3 frames = 30 jobs.
        int no_of_jobs = vNoOfSlices * vNoOfFrames * vNoOfChannels;
        
        // The pool gets one thread per plane, so every unit can run at once.
        ExecutorService exec = Executors.newFixedThreadPool(no_of_jobs);
        CountDownLatch latch = new CountDownLatch(no_of_jobs);
        BackgroundSubtractorUnit[] runnables = new BackgroundSubtractorUnit[no_of_jobs];

        // create one unit per channel, frame and slice, in the hyperstack order (channel fastest)
        int rIndex = 0;
        // Frames outer, slices middle and channels innermost matches ImageJ's stack order, so the
        // result assembly below can use the same running index.
        for (int j = 0; j < vNoOfFrames; j++) 
        {
            for (int k = 0; k < vNoOfSlices; k++) 
            {
                for (int i = 0; i < vNoOfChannels; i++) 
                {
                    runnables[rIndex++] = new BackgroundSubtractorUnit(i, j, k, img, fo);
                }
            }
        }
        final FNTDprogress fp = new FNTDprogress();
        // The progress thread watches the same latch that the units count down, so it can report
        // how many planes are done.
        fp.startProgressThread(latch, no_of_jobs);
                
        for (BackgroundSubtractorUnit r : runnables)
        {
            // The latch has to be set before execute, because run() counts it down after
            // processing.
            r.setLatch(latch);
            exec.execute(r);
        }
        
        //wait until threads finished
        latch.await();
        exec.shutdown();
        fp.stopProgressThread();
        
        // put these into returning image
       
        rIndex = 0;
        // Loops in the same order as the construction loop, so runnables[rIndex] is the unit for
        // this channel, slice and frame.
        for (int j = 0; j < vNoOfFrames; j++) 
        {
            for (int k = 0; k < vNoOfSlices; k++) 
            {
                for (int i = 0; i < vNoOfChannels; i++) 
                {
                    
                    resIms.addSlice(runnables[rIndex].getResultingImage());
                    bkgIms.addSlice(runnables[rIndex++].getBackgroundImage());
                }
            }
        }
        
        String orgTitle = img.getTitle();
        bimg = new ImagePlus();
        // Gives the flat stack its channel, slice and frame sizes again, so the plane order built
        // above becomes a proper hyperstack.
        bimg.setStack(bkgIms, img.getNChannels(), img.getNSlices(), img.getNFrames());
        bimg.setOpenAsHyperStack(true);
        bimg.setTitle("Background of "+orgTitle);
           
        nimg = new ImagePlus();
        nimg.setStack(resIms, img.getNChannels(), img.getNSlices(), img.getNFrames());
        nimg.setOpenAsHyperStack(true);
        nimg.setTitle("Backgroundsubtracted copy of "+orgTitle);
        
        FNTDprogress.finishMessage("Done.", true);
    
    }
    
    /**
     * Processes one plane. It keeps an untouched copy and a working copy that is overwritten in
     * place with the background-subtracted values.
     */
    public class BackgroundSubtractorUnit implements Runnable
    {
        private final int   channelNo;
        private final int   frameNo;
        private final int   sliceNo;
        private CountDownLatch      latch;
        private final FNTDoptions   fo;
        
        private final FloatProcessor vOrigImageProcessor;
        private FloatProcessor       vImageProcessor;
        private FloatProcessor       vBackgroundProcessor;
        
        /**
         * The default values here are replaced in the constructor by values derived from the
         * options.
         */
        private int mLength = 20;
        /**
         * Intensities are split into 255 bins. The histogram in GetBackgroundIntensityAt has 256
         * slots, so the image maximum, which lands at index 255, still fits.
         */
        private final int mBins = 255;
        private int mStepSize = mLength / 2;
        private float mBinSize = 0;

        private float mGaussBlurRadius = mStepSize;

        private final int mWidth;
        private final int mHeight;

        public BackgroundSubtractorUnit(int channelNo, int frameNo, int sliceNo, ImagePlus theImage, FNTDoptions fo)
        {
            // init stuff
            this.channelNo = channelNo;
            this.frameNo = frameNo;
            this.sliceNo = sliceNo;
            this.fo = fo;
            Duplicator dp = new Duplicator();
            
            // Duplicator indices are 1-based, hence the +1 on each zero-based index. The cast
            // requires the source image to be 32-bit float.
            this.vOrigImageProcessor = (FloatProcessor) dp.run(theImage,channelNo+1,
                                        channelNo+1,
                                        sliceNo+1, 
                                        sliceNo+1,
                                        frameNo+1, 
                                        frameNo+1).getProcessor();
            // A second, independent copy of the same plane; this is the one the subtraction
            // overwrites.
            this.vImageProcessor = (FloatProcessor) dp.run(theImage,channelNo+1,
                                        channelNo+1,
                                        sliceNo+1, 
                                        sliceNo+1,
                                        frameNo+1, 
                                        frameNo+1).getProcessor();

            mHeight = vOrigImageProcessor.getHeight();
            mWidth = vOrigImageProcessor.getWidth();
            // With a window size of 20, the mode window is 41×41 pixels, grid points lie every 10
            // pixels, and the blur radius is 10. The loops below need a step of at least 1, so the
            // window size must be at least 2.
            mLength = this.fo.correctionOptions.backgroundWindowSize;
            mStepSize = mLength / 2;
            mGaussBlurRadius = mStepSize;
        }

        public FloatProcessor getOriginalImage() {
            return vOrigImageProcessor;
        }

        public FloatProcessor getResultingImage() {
            return vImageProcessor;
        }
        
        public FloatProcessor getBackgroundImage() {
            return vBackgroundProcessor;
        }
        
        public void setLatch(CountDownLatch latch)
        {
            this.latch = latch;
        }

        /**
         * Counts the latch down only after the plane is fully processed, so await() in process()
         * returns once every plane is done.
         */
        public void run()
        {
            runFromBackgroundSubtractor2_();
            latch.countDown();
        }

      
        /**
         * Builds vBackgroundProcessor in five stages that must run in order: grid sampling, then
         * edge sampling, then row interpolation, then column interpolation, then interior
         * interpolation. It then blurs the background and subtracts it in place.
         */
        public void runFromBackgroundSubtractor2_() {
        // init stuff
            int vWidth = vImageProcessor.getWidth();
            int vHeight = vImageProcessor.getHeight();

            vBackgroundProcessor = new FloatProcessor(vWidth, vHeight);

            // Find image Max and Min
            vImageProcessor.resetMinAndMax();
            // The bin width spreads the plane's min..max over 255 bins; for example, a min of 100
            // and a max of 610 gives a width of 2.
            mBinSize = (float) (vImageProcessor.getMax() - vImageProcessor.getMin()) / mBins;
            // A flat plane would give a width of 0 and divide by zero when binning. A width of 1
            // puts every pixel into bin 0 instead.
            mBinSize = (mBinSize != 0 ? mBinSize : 1);

            // Calculate background pixels...
            int vX, vY;
            // Samples the background only at grid points spaced mStepSize apart, starting at
            // (0,0).
            for (vY = 0; vY < vHeight; vY += mStepSize) {
                for (vX = 0; vX < vWidth; vX += mStepSize) {
                    vBackgroundProcessor.setf(vX, vY, GetBackgroundIntensityAt(vX, vY, vImageProcessor));
                }
            }

            //
            // Run along image edges...
            //
            for (vX = 0; vX < vWidth; vX += mStepSize) {
                // The grid rarely reaches the last row, so that row is sampled at every grid
                // column to give the interpolation a lower anchor.
                vBackgroundProcessor.setf(vX, mHeight - 1, GetBackgroundIntensityAt(vX, mHeight - 1, vImageProcessor));
            }

            for (vY = 0; vY < mHeight; vY += mStepSize) {
                // The same is done for the last column, giving a right-hand anchor at every grid
                // row.
                vBackgroundProcessor.setf(mWidth - 1, vY, GetBackgroundIntensityAt(mWidth - 1, vY, vImageProcessor));
            }
            // The bottom-right corner belongs to neither loop above, so it is sampled separately.
            vBackgroundProcessor.setf(mWidth - 1, mHeight - 1, GetBackgroundIntensityAt(mWidth - 1, mHeight - 1, vImageProcessor));

            //
            // fill in grid by interpolating between grid points
            //
            float vShadedIntensity;
            // The clamp makes the last row one more grid row. For a height of 25 and a step of 10,
            // vY runs 0, 10, 20, then 30 is clamped to 24; the next value, 34, ends the loop.
            for (vY = 0; vY < vHeight + mStepSize - 1; vY += mStepSize) {
                if (vY >= vHeight) {
                    vY = vHeight - 1;
                }
                for (vX = 0; vX < vWidth; vX++) {
                    int vA = vX % mStepSize;
                    if (vA != 0) {
                        // Pretend the right edge of image is background to avoid edge artifacts
                        int vRightPixelIndex = vX - vA + mStepSize < vWidth ? vX - vA + mStepSize : vWidth - 1;


                        // This is linear interpolation in X between the grid column to the left
                        // and the next one to the right. For a step of 10 and vA = 3, the weights
                        // are 0.7 and 0.3.
                        vShadedIntensity = (float) (mStepSize - vA) / mStepSize * vBackgroundProcessor.getPixelValue(vX - vA, vY)
                                + (float) vA / mStepSize * vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);
                        vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
                    }

                }
            }

            // Shade along Y next
            for (vY = 0; vY < vHeight; vY++) {
                // vB is size of gap between tracking coordinates
                int vB = vY % mStepSize;

                // If we haven't selected gridline
                if (vB != 0) {

                    // Find y-coordinate of bottom gradient pixel
                    // Pretend the lowest edge of image is background to avoid edge artifacts
                    int vBottomPixelIndex = vY - vB + mStepSize < vHeight ? vY - vB + mStepSize : vHeight - 1;

                    // and run along X again
                    for (vX = 0; vX < vWidth + mStepSize - 1; vX += mStepSize) {
                        // The clamp works as it does for rows above: the last column is included
                        // once as an extra grid column, and then the loop ends.
                        if (vX >= mWidth) {
                            vX = mWidth - 1;
                        }
                        // This interpolates in Y between the grid row above and the one below, or
                        // the last row, but only on grid columns. The interior pass reads these
                        // values.
                        vShadedIntensity = (float) (mStepSize - vB) / mStepSize * vBackgroundProcessor.getPixelValue(vX, vY - vB)
                                + (float) vB / mStepSize * vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);
                        vBackgroundProcessor.setf(vX, vY, vShadedIntensity);
                    }
                }
            }

            // Now set internal pixels

            float vShadedIntensityInX;
            float vShadedIntensityInY;

            // Run along X
            for (vY = 0; vY < vHeight; vY++) {
                // Only pixels on neither a grid row nor a grid column are left. Each uses the row
                // values from the Y pass and the column values from the X pass, so those passes
                // must come first.
                int vB = vY % mStepSize;
                if (vB != 0) {
                    int vBottomPixelIndex = vY - vB + mStepSize < vHeight ? vY - vB + mStepSize : vHeight - 1;
                    for (vX = 0; vX < vWidth; vX++) {
                        int vA = vX % mStepSize;
                        if (vA != 0) {
                            int vRightPixelIndex = vX - vA + mStepSize < vWidth ? vX - vA + mStepSize : vWidth - 1;
                            // This X estimate reads the same row at its two neighbouring grid
                            // columns, which the Y pass has already filled.
                            vShadedIntensityInX = (float) (mStepSize - vA) / mStepSize * vBackgroundProcessor.getPixelValue(vX - vA, vY)
                                    + (float) vA / mStepSize * vBackgroundProcessor.getPixelValue(vRightPixelIndex, vY);


                            // This Y estimate reads the same column at its two neighbouring grid
                            // rows, which the X pass has already filled.
                            vShadedIntensityInY = (float) (mStepSize - vB) / mStepSize * vBackgroundProcessor.getPixelValue(vX, vY - vB)
                                    + (float) vB / mStepSize * vBackgroundProcessor.getPixelValue(vX, vBottomPixelIndex);


                            // The average of both one-dimensional interpolations is used, so
                            // neither direction dominates.
                            vBackgroundProcessor.setf(vX, vY, (vShadedIntensityInX + vShadedIntensityInY) / 2);
                        }
                    }
                }
            }

            //
            // Smooth background by Gaussian filtering
            //
            float[] vKernel = GenerateGaussKernel(mGaussBlurRadius);
            // The 2D Gaussian blur is applied as two 1D passes, first a row kernel and then a
            // column kernel.
            vBackgroundProcessor.convolve(vKernel, vKernel.length, 1);
            vBackgroundProcessor.convolve(vKernel, 1, vKernel.length);


            //
            // Subtract background
            //
            float[] vPixels = (float[]) vImageProcessor.getPixels();
            // vPixels is the working copy's own pixel array, so the subtraction changes
            // vImageProcessor directly. The result can be negative wherever a pixel is below the
            // background.
            float[] vBackgroundPixels = (float[]) vBackgroundProcessor.getPixels();

            for (int vI = 0; vI < vPixels.length; vI++) {
                vPixels[vI] -= vBackgroundPixels[vI];
            }
        }

        //
        // Estimates the background at pixel (aX, aY) as the most frequent
        // intensity (histogram mode) in the square of half-width mLength
        // around it; pixels outside the image are clamped to the border.
        //
        private float GetBackgroundIntensityAt(int aX, int aY, ImageProcessor aImageProcessor) {
            // Each slot counts the pixels that fall in one intensity bin of width mBinSize,
            // starting at the plane minimum.
            int[] vHistogramm = new int[256];
            int vPointerOnMax = 0;

            int vSliderIndX, vSliderIndY;
            float vV;
            // This uses the minimum set by resetMinAndMax in the calling method, which keeps bin
            // indices at 0 or above.
            float vHistoStartIntensity = (float) aImageProcessor.getMin();

            // start slider in upper left corner.
            for (vSliderIndY = aY - mLength; vSliderIndY <= aY + mLength; vSliderIndY++) {
                for (vSliderIndX = aX - mLength; vSliderIndX <= aX + mLength; vSliderIndX++) {
                    int vPX = vSliderIndX;
                    int vPY = vSliderIndY;
                    // Coordinates outside the image are clamped to the nearest edge pixel, so
                    // windows at the border count edge pixels several times.
                    if (vSliderIndX < 0) {
                        vPX = 0;
                    }
                    if (vSliderIndY < 0) {
                        vPY = 0;
                    }
                    if (vSliderIndX >= mWidth) {
                        vPX = mWidth - 1;
                    }
                    if (vSliderIndY >= mHeight) {
                        vPY = mHeight - 1;
                    }

                    vV =  aImageProcessor.getPixelValue(vPX, vPY);
if(vPointerOnMax==334)
    System.out.println("Stop");
                    // Bin index example: min 100, bin width 2, pixel 305 gives bin 102. The
                    // running maximum moves only when a bin count becomes strictly larger, so on a
                    // tie the bin that reached that count first is kept. The returned value is the
                    // lower edge of the winning bin, e.g. 100 + 102 × 2 = 304.
                    if (++vHistogramm[(int) ((vV - vHistoStartIntensity) / mBinSize)] > vHistogramm[vPointerOnMax]) {
                        vPointerOnMax = (int) ((vV - vHistoStartIntensity) / mBinSize);
                    }

                }
            }

            //
            // Find voted max and return it
            //

            return vPointerOnMax * mBinSize + vHistoStartIntensity;
        }
        
        /**
         * Builds a symmetric 1D Gaussian that reaches 3 × radius to each side; the weights are not
         * normalised here.
         */
        private float[] GenerateGaussKernel(float aRadius) {
            // Integer radius × 6 + 1 samples; for a radius of 10 that is 61 entries, with the
            // centre at index 30.
            float[] vKernel = new float[3 * (int) aRadius * 2 + 1];
            int vI;
            int vM = vKernel.length / 2;


            for (vI = 0; vI < vM; vI++) {
                vKernel[vI] = (float) (1 / (2 * Math.PI * aRadius * aRadius)
                        * Math.exp(-(float) ((vM - vI) * (vM - vI))
                        / (2 * aRadius * aRadius)));
                // Make symmetric
                vKernel[vKernel.length - vI - 1] = vKernel[vI];

            }

            // The centre is exp(0) times the same prefactor, so it is set directly; the loop above
            // stops before it.
            vKernel[vM] = (float) (1 / (2 * Math.PI * aRadius * aRadius));
            return vKernel;
        }

    
   
   }
   
    
}
