package fntd.utils;

import fntd.io.SaveImage;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.Duplicator;
import ij.plugin.HyperStackConverter;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.io.File;

/**
 * The Class StackOperations implements several
 * operations on image stacks.
 */
public class StackOperations
{
	
	/**
	 * Tile a stack containing multiple Z,Y,X,T,C stacks 
	 * to an montage in XY with dimensionality [nX*dX,nY*dY,nZ*nT*nC].
	 *
	 * @param nX the number of sub-images in x-direction
	 * @param nY the number of sub-images in y-direction
	 * @param nZ the number of z slices
	 * @param nT the number of time slices
	 * @param nC the number of channels
	 * @param imp the image to be tiled 
	 * @return the tiled stack
	 */
	public static ImagePlus tileZXYTC(int nX, int nY, int nZ, int nT, int nC, ImagePlus imp)
	{
		IJ.showStatus("Tiling stack.");
		
		int dX = imp.getWidth();
		int dY = imp.getHeight();
		
		int nSlices = imp.getNSlices();
		
		if((nX*nY*nZ*nT*nC)!=nSlices)
			return null;
		
		ImageStack resIms = new ImageStack(nX*dX,nY*dY);
		
		// Todo: process channels and frames in parallel.
		for(int iC=0;iC<nC;iC++)
		{
			for(int iT=0;iT<nT;iT++)
			{
				for(int iZ=0;iZ<nZ;iZ++)
				{
					int baseIndex = iC*nT*nZ*nY*nX+iT*nZ*nY*nX+iZ+1;
					ImagePlus tmpImp = new ImagePlus("tmp",new FloatProcessor(nX*dX,nY*dY));
					IJ.showProgress(baseIndex, nSlices);
					for(int iY=0;iY<nY;iY++)
					{
						for(int iX=0;iX<nX;iX++)
						{
							imp.setSlice(baseIndex+nZ*(nX*iY+iX));
							IJ.run(imp, "Copy", "");
							tmpImp.setRoi(iX*dX,iY*dY,dX,dY);
							IJ.run(tmpImp, "Paste", "");
						}
					}
					resIms.addSlice(tmpImp.getProcessor());
				}
			}
		}
		IJ.showStatus("Done.");
		return new ImagePlus(imp.getTitle()+" - tiled", resIms);
	}
	
	/**
	 * Tile a stack (CT) to an multi-map image (1CT)
	 * 
	 * @param nX number of slices in x direction
	 * @param nY number of slices in y direction
	 * @param imp image to be tiled
	 */
	public static ImagePlus tileXYZ(int nX, int nY, ImagePlus imp)
	{
		boolean isHyperStack = imp.isHyperStack();
		
		int nSlices;
		int nFrames;
		int nChannels;
		
		
		if(isHyperStack)
		{
			nSlices 	= imp.getNSlices();
			nFrames 	= imp.getNFrames();
			nChannels 	= imp.getNChannels();
		}
		else
		{
			nSlices = imp.getNSlices();
			nFrames = 1;
			nChannels = 1;
		}
		
		int dX = imp.getWidth();
		int dY = imp.getHeight();
	
		/* Reserve result stack */
		ImageStack resIms = new ImageStack(nX*dX,nY*dY);
		
		/* do work within loop */
		int curSliceNumber;
		int totalSliceNumber = nSlices*nFrames*nChannels;
		
		// the last output slice is padded with zero-valued tiles where nX*nY does not divide nSlices
		int nTiledSlices = (nSlices + nX*nY - 1)/(nX*nY);
		for(int iC=0;iC<nChannels;iC++)
		{
			for(int iF=0;iF<nFrames;iF++)
			{
				for(int iZ=0;iZ<nTiledSlices;iZ++)
				{
					curSliceNumber = iC*nFrames*nSlices+iF*nSlices+iZ;
					IJ.showProgress(curSliceNumber,totalSliceNumber);
					IJ.showStatus("Tiling stack.");
					
					ImagePlus tmpImp = new ImagePlus("tmp",new FloatProcessor(nX*dX,nY*dY));
					
					for(int iY=0;iY<nY;iY++)
					{
						for(int iX=0;iX<nX;iX++)
						{
							int iSlice = iZ*nX*nY+nX*iY+iX+1;
							if(iSlice>nSlices)
								continue;
							imp.setPosition(iC+1,iSlice,iF+1);
							IJ.run(imp, "Copy", "");
							tmpImp.setRoi(iX*dX,iY*dY,dX,dY);
							IJ.run(tmpImp, "Paste", "");
						}
					}
					resIms.addSlice(tmpImp.getProcessor());
				}
			}
		}
		
		IJ.showStatus("Done.");
		
		if(isHyperStack)
			return	HyperStackConverter.toHyperStack(new ImagePlus(imp.getTitle()+" - tiled", resIms), nChannels, nTiledSlices, nFrames, "xyztc", "grayscale");
		else
			return  new ImagePlus(imp.getTitle()+" - tiled", resIms);
	}
	
	/**
	 * Extract (untile) the images from a tiled image 
	 * 
	 * 
	 * @param nX number of slices in x direction
	 * @param nY number of slices in y direction
	 * @param dX width of a subimages
	 * @param dY height of a subimages
	 * @param imp the tiled image
	 * @return untiled image
	 */
	public static ImagePlus untile(int nX,int nY,int dX,int dY,ImagePlus imp)
	{
		ImageStack resIms = new ImageStack(dX,dY);

		for(int iY=0;iY<nY;iY++)
		{
			for(int iX=0;iX<nX;iX++)
			{
				for(int iZ=0;iZ<imp.getNSlices();iZ++)
				{
					imp.setRoi(iX*dX,iY*dY,dX,dY);	
					resIms.addSlice(new Duplicator().run(imp).getStack().getProcessor(iZ+1));
				}
			}
		}
		
		return new ImagePlus(imp.getTitle()+"_stack", resIms);
	}
	
	/**
	 * Arrange a set of multiple image stacks
	 * 
	 * @param nX number of slices in x direction
	 * @param nY number of slices in y direction
	 * @param imgs list of ImagePlus images comprising several frames
	 * @return
	 */
	public static ImagePlus combineFrames(int nX,int nY,Object[] imgs)
	{
		ImagePlus[] conv_imgs = new ImagePlus[imgs.length];
		
		for(int i=0;i<imgs.length;i++)
			conv_imgs[i] = (ImagePlus)imgs[i];
		
		return StackOperations.combineFrames(nX,nY,conv_imgs);
	}
	
	/**
	 * Arrange a set of multiple image stacks
	 * 
	 * @param nX number of slices in x direction
	 * @param nY number of slices in y direction
	 * @param imgs list of ImagePlus images comprising several frames
	 * @return
	 */
	public static ImagePlus combineFrames(int nX,int nY,ImagePlus[] imgs)
	{
		ImagePlus resImp = StackOperations.imagesToStack(imgs);
		int nZ = resImp.getNSlices();
		if(nZ % (nX*nY)!=0)
		{
			System.out.println("Combine frames: dimensions do not match!");
			return null;
		}
		
		resImp.setOpenAsHyperStack(true);
		int nFrames = nX*nY;
		int nChannels = 1;
		int nSlices = nZ/(nX*nY);
		
		resImp.setDimensions(nChannels, nSlices, nFrames);
		return resImp;
	}
	
	/**
	 * Combine multiple images to a single stack.
	 * All images must have the same width and height!
	 * 
	 * @param imgs list of ImagePlus images comprising several stacks
	 * @return
	 */
	public static ImagePlus imagesToStack(Object[] imgs)
	{
		ImagePlus[] conv_imgs = new ImagePlus[imgs.length];
		
		for(int i=0;i<imgs.length;i++)
			conv_imgs[i] = (ImagePlus)imgs[i];
		
		return StackOperations.imagesToStack(conv_imgs);
	}
	
	/**
	 * Combine multiple images to a single stack.
	 * All images must have the same width and height!
	 * 
	 * @param imgs list of ImagePlus images comprising several stacks
	 * @return
	 */
	public static ImagePlus imagesToStack(ImagePlus[] imgs)
	{
		int width = imgs[0].getWidth();
		int height = imgs[0].getHeight();
		
		/**
		 * Check if all images are of same width and height.
		 */
		if(imgs.length>1)
		{
			for(int i=1;i<imgs.length;i++)
			{
				if((imgs[i].getWidth()!=width)|(imgs[i].getHeight()!=height))
				{
					System.out.println("Images do not have the same width/height.");
					return null;
				}
			}
		}
		
		ImageStack is = new ImageStack(width,height);
		
		for(int i=0;i<imgs.length;i++)
		{	
			ImageStack curIs = imgs[i].getImageStack();
			
			for(int j=0;j<curIs.getSize();j++)
			{
				is.addSlice(curIs.getProcessor(j+1));
			}
		}
		
		return new ImagePlus(imgs[0].getTitle()+"ff.", is);
	}
	
	/**
	 * Store an image stack to multiple image files and return
	 * the file names.
	 *  
	 * @param img
	 * @return
	 */
	public String[] stackToImageFiles(ImagePlus img,String path,String filePrefix)
	{
		int nSlices = img.getNSlices();
		int nFrames = img.getNFrames();
		int nChannels = img.getNChannels();
		
		String[] fileNames = new String[nSlices*nFrames*nChannels];
		
		int currentImageNo = 0;
		
		for(int i=0;i<nChannels;i++)
		{
			for(int j=0;j<nFrames;j++)
			{
				for(int k=0;k<nSlices;k++)
				{
					img.setPosition(i+1, k+1, j+1);
					ImageProcessor tmpIP = img.getProcessor();
					String suffix = String.format("_c%03d_f%03d_s%03d", i+1,j+1,k+1);
					ImagePlus tmpImg = new ImagePlus(img.getTitle()+suffix, tmpIP);
					fileNames[currentImageNo] = filePrefix+suffix+".tif";
					SaveImage.saveTIFF(tmpImg, path+File.separator+fileNames[currentImageNo++]);
				}
			}
		}
		
		return fileNames;
	}
	
	/**
	 * Calculate the mean of each slice in a stack
	 * 
	 * @param imp input stack (will be processed as 32 bit float)
	 * @return mean values for each slice in m[z][t][c]
	 */
	public static double[][][] sliceWiseMean(ImagePlus imp)
	{	
		double[][][] means = new double[imp.getNSlices()][imp.getNFrames()][imp.getNChannels()];
		
		ImageConverter ic = new ImageConverter(imp);
		ic.convertToGray32();
		
		for(int i=0;i<imp.getNSlices();i++)
		{
			for(int j=0;j<imp.getNFrames();j++)
			{
				for(int k=0;k<imp.getNChannels();k++)
				{
					imp.setPosition(k+1, i+1, j+1);
					means[i][j][k] = imp.getProcessor().getStatistics().mean;
				}
			}
		}
		
		return means;
	}
	
	/**
	 * Normalize each slice of a stack to it's 
	 * local mean
	 * 
	 * @param imp input stack (will be converted to 32 bit float)
	 * @return the normalized stack
	 */
	public static ImagePlus sliceWiseNormalization(ImagePlus imp)
	{
		ImageConverter ic = new ImageConverter(imp);
		ic.convertToGray32();
		
		ImageStack ims = imp.getStack();
		
		ImageStack resIms = new ImageStack(imp.getWidth(),imp.getHeight());
		
		// every plane of all slices, frames and channels, normalized in a copy of its pixels
		for(int i=0;i<ims.getSize();i++)
		{
			float curMean = (float)ims.getProcessor(i+1).getStatistics().mean;
			float[] curPixels = ((float[])ims.getProcessor(i+1).getPixels()).clone();
			
			for(int j=0;j<curPixels.length;j++)
				curPixels[j]/=curMean;
			
			FloatProcessor newFP = new FloatProcessor(imp.getWidth(),imp.getHeight(),curPixels);
			resIms.addSlice(newFP);
		}
		
		return new ImagePlus(imp.getTitle()+"SliceWiseNormalized", resIms);
	}
	
	/**
	 * Normalize stack to a reference slice
	 * 
	 * @param imp input stack (will be cloned and converted to 32 bit float)
	 * @param refSliceIndex reference slice index [1,imp.getNSlices()] 
	 * @return the normalized stack
	 */
	public static ImagePlus stackWiseNormalization(ImagePlus imp,int refSliceIndex)
	{
		if(refSliceIndex<0 || refSliceIndex>imp.getNSlices())
			refSliceIndex = 0;
		
		boolean silent = IJ.getInstance()==null?true:false;
		
		Duplicator dp = new Duplicator();
		ImagePlus resImp = dp.run(imp);
		
		ImageConverter ic = new ImageConverter(resImp);
		ic.convertToGray32();
		
		int nChannels = resImp.getNChannels();
		int nFrames   = resImp.getNFrames();
		int nSlices   = resImp.getNSlices();
		
		for(int k=0;k<nChannels;k++)
		{
			for(int j=0;j<nFrames;j++)
			{
				if(!silent)
					IJ.showStatus("Processing stack "+(k*nFrames+j+1)+" of "+(nChannels * nFrames) );
				/*
				 * Default (refSliceIndex= 0): calculate mean of the current stack.
				 */
				double stackMean;
				if(refSliceIndex==0)
				{
					stackMean = 0;
					for(int i=0;i<nSlices;i++)
					{
						resImp.setPosition(k+1, i+1, j+1);
						stackMean += resImp.getProcessor().getStatistics().mean;
					}
					stackMean/=nSlices;
				}
				else
				{
					resImp.setPosition(k+1, refSliceIndex, j+1);
					stackMean = resImp.getProcessor().getStatistics().mean;
				}

				/* Normalize stack to the stackmean. */
				for(int i=0;i<nSlices;i++)
				{
					resImp.setPosition(k+1, i+1, j+1);
					double sliceMean = resImp.getProcessor().getStatistics().mean;
					if(sliceMean!=0)
						resImp.getProcessor().multiply(stackMean/sliceMean);
				}
			}
		}
		
		resImp.setTitle(imp.getTitle()+" - stackwise normalized");
		
		return resImp;
	}
}
