/*
 * Drives an FNTD image analysis one step at a time from a non-blocking ImageJ dialog: load an
 * image, pre-process it into background and net images, run tracking and linking as often as
 * wanted, then evaluate the tracks through a chain of corrections. The listeners keep no image
 * data of their own; they read and replace the fields of the parent workflow object (img, bimg,
 * nimg, ft, dfTrackspots, dfTracks, options), so each step picks up whatever the previous one
 * stored there. Buttons are enabled in workflow order, so a step is only offered once the fields
 * it reads have been filled. Each successful tracking run appends one row to the option and result
 * tables and advances the run counter used in labels and titles.
 */
package fntd.workflow;

import Commons.Misc;

import fntd.FNTDexception;
import fntd.corrections.AngularDependencyCorrector;
import fntd.corrections.FOVnonUniformityCorrector;
import fntd.corrections.SensitivityFluctuationCorrector;
import fntd.corrections.SphericalAbberationCorrector;
import fntd.display.FNTDdisplay;
import fntd.display.FNTDprogress;
import fntd.io.OpenImage;
import fntd.options.FNTDoptions;
import fntd.tracking.TrackResults;
import fntd.tracking.TrackspotResults;
import fntd.utils.AverageIntensityImage;
import fntd.workflow.process.ImagePreProcessor;
import fntd.workflow.process.TrackAndLink;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.NonBlockingGenericDialog;
import ij.gui.YesNoCancelDialog;
import ij.io.OpenDialog;
import ij.io.SaveDialog;
import ij.measure.ResultsTable;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds on NonBlockingGenericDialog so the dialog stays open while the user works in the image
 * windows it opens.
 */
public class ProcessDialog extends NonBlockingGenericDialog
{

    //link back to parent for communication 
    private final FNTDworkflow outer;

    //info
    int runNo = 0;

    //file path
    String path;

    //average intensity image and image displays
    ImagePlus avgImg=null;
    FNTDdisplay avgImgDisplay=null;
    public FNTDdisplay imgDisplay=null;
    public FNTDdisplay bimgDisplay=null;
    public FNTDdisplay nimgDisplay=null;

    //buttons
    Button loadImageButton = null;
    Button preprocessButton = null;
    Button trackButton = null;
    Button evaluateButton = null;
    Button loadOptionsButton=null;
    Button avgIntensityButton=null;
    Button originalButton=null;
    Button backgroundButton=null;
    Button currentButton=null;
    Button resultsButton=null;

    Choice imagesChoice=null;
    Label imagesChoiceLabel=null;

    //status labels
    Label imageLoadedLabel;
    Label preprocessedLabel;
    Label trackedLabel;

    //message circus
    Label messageLabel;
    /**
     * Every text put into messageLabel is passed through Misc.fixedLengthString with
     * messageLength, both here and in the listeners.
     */
    final String readyMsg    = "Ready";
    final int    messageLength = 100;

    //information tables 
    public ResultsTable trackingOptionsUsed    = new ResultsTable();
    public ResultsTable linkingOptionsUsed     = new ResultsTable();
    public ResultsTable processingOptionsUsed = new ResultsTable();
    public ResultsTable trackingResults        = new ResultsTable();
    public ResultsTable trackspotsResults 	= new ResultsTable();
    public ResultsTable tracksResults  		= new ResultsTable();

    //builds all panels, buttons and labels of the dialog
    public ProcessDialog( String title, FNTDworkflow outer ) throws FNTDexception
    {
        super( title );

        this.outer = outer;

        //file stuff
        path = System.getProperty( "user.dir" );

        //------- OPTIONS ------------
        addMessage( "Options", new Font( "SansSerif", Font.BOLD, 15 ) );

        Panel optionsPanel = new Panel( );
        //load sample options button 
        Button buttonSampleOptions = new Button( "Sample Options..." );
        optionsPanel.add( buttonSampleOptions );
        // Each options lambda reads outer.options at click time, not at construction, so it edits
        // whichever options object is current, including one loaded later from file.
        buttonSampleOptions.addActionListener( ( ActionEvent  event ) -> { outer.options.sampleOptions.getValuesViaDialog(); } );

        //load processing options button 
        Button buttonProcessingOptions = new Button( "Processing Options..." );
        optionsPanel.add( buttonProcessingOptions );
        buttonProcessingOptions.addActionListener( ( ActionEvent  event ) -> { outer.options.processingOptions.getValuesViaDialog(); } );

        //load tracking options button 
        Button buttonTrackerOptions = new Button( "Tracker Options..." );
        optionsPanel.add( buttonTrackerOptions );
        buttonTrackerOptions.addActionListener( ( ActionEvent  event ) -> { outer.options.trackerOptions.getValuesViaDialog(); } );

        //load linking options button 
        Button buttonLinkerOptions = new Button( "Linker Options..." );
        optionsPanel.add( buttonLinkerOptions );
        buttonLinkerOptions.addActionListener( ( ActionEvent  event ) -> { outer.options.linkerOptions.getValuesViaDialog(); } );

        //load corrections options button
        Button buttonCorrectionsOptions = new Button( "Correction Options..." );
        optionsPanel.add( buttonCorrectionsOptions );
        buttonCorrectionsOptions.addActionListener( ( ActionEvent  event ) -> { outer.options.correctionOptions.getValuesViaDialog(); } );

        //load batch (run) options button
        Button buttonBatchOptions = new Button( "Batch Options..." );
        optionsPanel.add( buttonBatchOptions );
        buttonBatchOptions.addActionListener( ( ActionEvent  event ) -> { outer.options.runOptions.getValuesViaDialog(); } );

        addPanel( optionsPanel );

        //load and save options buttons
        Panel filePanel = new Panel( );
        Button buttonLoadOptions = new Button( "Load Options from File..." );
        filePanel.add( buttonLoadOptions );
        buttonLoadOptions.addActionListener(( ActionEvent  event ) -> {
                    OpenDialog od = new OpenDialog( "Load option file" );
                    try {
                        // Replaces the whole options object. If the constructor throws, the
                        // assignment does not happen, so the previous options stay in effect and
                        // only a warning is shown.
                        outer.options = new FNTDoptions( od.getPath( ), "" );
                    } catch ( Exception e ) {
                        FNTDprogress.warning("Error while loading option from file.");
                    }
        } );
        Button buttonSaveOptions = new Button( "Save Options to File..." );
        filePanel.add( buttonSaveOptions );
        buttonSaveOptions.addActionListener( ( ActionEvent  event ) -> {
                    SaveDialog sd = new SaveDialog( "Save option file", 
                            outer.options.sampleID, ".xml" );
                    try {
                        // The default file name offered is the sample id with an .xml extension.
                        // The chosen directory and name are joined into an absolute path before
                        // saving.
                        String fullPath = Paths.get( sd.getDirectory( ), sd.getFileName( ) ).toAbsolutePath( ).toString( );
                        FNTDprogress.message( "Saving options to: " + fullPath );
                        outer.options.saveAsXML( fullPath );
                    } catch ( Exception e ) {
                        FNTDprogress.warning( "Error while saving option to file: " + e.getClass( ).getCanonicalName( ) );
                    }
        } );
        //import options from R-package xml and xls files
        loadOptionsButton = new Button( "Import R-package Options..." );
        loadOptionsButton.addActionListener( new LoadOptionsActionListener( ) );
        filePanel.add( loadOptionsButton );
        addPanel( filePanel );

        //------- ACTIONS ------------
        addMessage( "Workflow actions", new Font( "SansSerif", Font.BOLD, 15 ) );
        Panel workflowPanel = new Panel( );
        //load image button
        loadImageButton = new Button( "Load image" );
        loadImageButton.addActionListener( new LoadImageActionListener( ) );
        workflowPanel.add( loadImageButton );
        //pre-processing
        preprocessButton = new Button( "Pre-process image" );
        preprocessButton.addActionListener( new PreprocessActionListener( ) );
        workflowPanel.add( preprocessButton );
        //tracking button
        trackButton = new Button( getTrackButtonLabel( runNo ) );
        trackButton.addActionListener( new TrackingActionListener( ) );
        workflowPanel.add( trackButton );
        //evaluation button
        evaluateButton = new Button( "Evaluate tracks" );
        evaluateButton.addActionListener( new EvaluateActionListener( ) );
        workflowPanel.add( evaluateButton );
        addPanel( workflowPanel );

		//------- ADDITIONAL ACTIONS ------------
        addMessage( "Optional actions", new Font( "SansSerif", Font.BOLD, 15 ) );
        Panel optionalActionsPanel = new Panel( );
        //show average image 
        avgIntensityButton = new Button( "Show average intensity image" );
        avgIntensityButton.addActionListener( new AvgIntensityActionListener( ) );
        optionalActionsPanel.add( avgIntensityButton );
        
        Button trackingCopyButton = new Button( "Copy tracking options to clipboard" );
        trackingCopyButton.addActionListener( new CopyOptionsActionListener( ) );
        optionalActionsPanel.add( trackingCopyButton );
        
        addPanel( optionalActionsPanel );
		//enable only after pre-processing
        avgIntensityButton.setEnabled( false );

        //------- DISPLAYS ------------
        Panel displayPanel = new Panel( );
        //show original image
        originalButton = new Button( "Show original image" );
        originalButton.addActionListener( new OriginalActionListener( ) );
        displayPanel.add( originalButton );
        //show background image
        backgroundButton = new Button( "Show background image" );
        backgroundButton.addActionListener( new BackgroundActionListener( ) );
        displayPanel.add( backgroundButton );
        //show current image
        currentButton = new Button( "Show current net image" );
        currentButton.addActionListener( new CurrentActionListener( ) );
        displayPanel.add( currentButton );
        
        //show results
        resultsButton = new Button( "Show result tables" );
        // Shows the three option tables and the tracking summary. The per-track table is shown by
        // the evaluation step instead.
        resultsButton.addActionListener( ( ActionEvent  event ) -> { 
            trackingResults.show( "Tracking results" ); 
            trackingOptionsUsed.show( "Tracking options" ); 
            linkingOptionsUsed.show( "Linking options" );   
            processingOptionsUsed.show( "Processing options" );
        });
        displayPanel.add( resultsButton );
        
        addPanel( displayPanel );
        //enable only after pre-processing
        backgroundButton.setEnabled( false );
        currentButton.setEnabled( false );
        
        
        //------- STATUS ------------
        addMessage( "Status", new Font( "SansSerif", Font.BOLD, 15 ) );
        Panel statusPanel = new Panel( );
        imageLoadedLabel   = new Label( "Image loaded"         );   
        preprocessedLabel   = new Label( "Image preprocessed"    );
        trackedLabel 	= new Label( "Tracks identified"    );
        statusPanel.add( imageLoadedLabel );
        statusPanel.add( preprocessedLabel );
        statusPanel.add( trackedLabel );
        addPanel( statusPanel );

        //message label
        Panel messagePanel = new Panel( );
        messageLabel  = new Label( Misc.fixedLengthString( readyMsg, messageLength ) );
        messageLabel.setForeground( Color.GREEN );
        messagePanel.add( messageLabel );
        addPanel( messagePanel );

        //status label
        if ( outer.img == null )
        {
            //no image loaded
            loadImageButton.setEnabled( true  );
            preprocessButton.setEnabled(      false );
            imageLoadedLabel.setForeground( Color.RED );
        }
        else
        {
            imgDisplay = new FNTDdisplay( outer.img );

            loadImageButton.setEnabled( false );
            preprocessButton.setEnabled(      true  );
            imageLoadedLabel.setForeground( Color.GREEN );
        }

        preprocessedLabel.setForeground( Color.RED );
        trackedLabel.setForeground( Color.RED );

        // Tracking and evaluation always start disabled; only the pre-processing and tracking
        // listeners turn them on.
        trackButton.setEnabled( false );
        evaluateButton.setEnabled( false );
        
        // Relabels the dialog's two standard buttons.
        this.setOKLabel( "MakeDisappear..." );
        this.setCancelLabel("Exit");
    }

    //label of the track button for the given run
    private String getTrackButtonLabel( int runNo )
    {
        // Converts the zero-based run count to the number shown to the user, e.g. runNo 2 gives
        // "Identify tracks (run 3)".
        return "Identify tracks (run " + ( runNo + 1 ) + ")";
    }

    //load an image
    private class LoadImageActionListener implements ActionListener
    {
        public LoadImageActionListener( )
        {   
        }
        
        @Override
        public void actionPerformed( ActionEvent event )
        {
            // The button is disabled while the dialogs are open. It is re-enabled only on Cancel
            // or an aborted file choice; after a successful load it stays disabled.
            FNTDoptions opt = outer.options;
            loadImageButton.setEnabled( false );
            
            YesNoCancelDialog yncd = new YesNoCancelDialog( null,
                    "Load image", "Try load image automatically by id (press no to load any image)?");
            if ( yncd.cancelPressed() )
            {
                loadImageButton.setEnabled( true );
                return;
            }
            
            String imageFileName;
            // Yes builds the path from the base directory, the batch data path and the sample id,
            // e.g. sample id A1 gives path/dataPath/A1.tif; No lets the user pick any file.
            if ( yncd.yesPressed() )                             
            {
                //this needs better plausibility checks!
                imageFileName = Paths.get( path, opt.runOptions.dataPath, opt.sampleID + ".tif" ).toString();
            }
            else
            {
                OpenDialog od = new OpenDialog( "Load an image..." );
                imageFileName = od.getPath();
                if ( imageFileName == null )
                {
                    loadImageButton.setEnabled( true );
                    return;
                }
            }

            // Replaces the workflow image. Earlier background, net and tracking results stay on
            // the parent, so the preprocessed label is reset to red to show they no longer match.
            outer.img = OpenImage.open( imageFileName );
            imgDisplay = new FNTDdisplay( outer.img );

            imgDisplay.show();

            preprocessButton.setEnabled(   true );

            imageLoadedLabel.setForeground(      Color.GREEN );
            preprocessedLabel.setForeground(      Color.RED   );
        }
    }

    //pre-processing (background and net image)
    private class PreprocessActionListener implements ActionListener
    {
        public PreprocessActionListener( )
        {
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {
            // Disabled for good by this listener; only loading a new image enables it again.
            preprocessButton.setEnabled( false );

            // create new instance of the image processor class for the current options
            ImagePreProcessor ipp = null;
            try {
                // The pre-processor works on the image and options current at click time. Changing
                // options afterwards requires loading an image again to re-run this step.
                ipp = new ImagePreProcessor( outer.img, outer.options );
            } catch ( InterruptedException ex ) {
                //throw some message
                FNTDprogress.error( "Da laueft was falsch..." );
            }
                    
            // Both results are stored on the parent: tracking reads nimg, and evaluation reads
            // img, bimg and nimg together.
            outer.bimg = ipp.getBackgroundImage();    
            outer.nimg = ipp.getProcessedNetImage();

            outer.bimg.setTitle( outer.options.sampleID + " - background" );
            outer.nimg.setTitle( outer.options.sampleID + " - preprossed" );

            bimgDisplay = new FNTDdisplay( outer.bimg  );
            bimgDisplay.show( );
            nimgDisplay = new FNTDdisplay( outer.nimg  );
            nimgDisplay.show( );

            //only show average intensity image if we have more than one slice
            if ( outer.nimg.getNSlices()>1 )
                showAvgIntensityImage();

            // Pre-processing is what makes tracking, the average image and the background and net
            // views meaningful, so all four are enabled together here.
            trackButton.setEnabled( true );
            avgIntensityButton.setEnabled( true );
            backgroundButton.setEnabled( true );
            currentButton.setEnabled( true );
            preprocessedLabel.setForeground( Color.GREEN );

            messageLabel.setText( Misc.fixedLengthString( readyMsg, messageLength ) );
            messageLabel.setForeground( Color.GREEN );
        }
    }

    //start tracking cycles
    private class TrackingActionListener implements ActionListener
    {
        public TrackingActionListener(  )
        {
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {
            // Disabled while tracking runs and the message turns red. Every exit path below,
            // success or failure, re-enables the button.
            trackButton.setEnabled( false );
            messageLabel.setText( Misc.fixedLengthString( "Finding trackspots (this may take a while...)", 
                    messageLength ) );
            messageLabel.setForeground( Color.RED  );

            //remember current stack slice no
            int iSlice =   outer.nimg.getCurrentSlice( );
            int iFrame = outer.nimg.getFrame( );
            int iChannel = outer.nimg.getChannel( );

            try {
                // On either exception the listener returns before any table row is written and
                // before runNo changes, so a failed run leaves no trace except the re-enabled
                // button.
                outer.ft = TrackAndLink.getResult(
                    outer.nimg,
                    outer.options );
            } catch ( FNTDexception ex ) {
                FNTDprogress.error("Something went wrong with tracking");
                trackButton.setEnabled( true );
                return;
            } catch ( InterruptedException ex ) {
                Logger.getLogger( ProcessDialog.class.getName( ) ).log( Level.SEVERE, null, ex );
                trackButton.setEnabled( true );
                return;
            }

            //draw tracked particles to current stack slice
            outer.nimg.setTitle( outer.options.sampleID + " - run " + ( runNo + 1 ) );

            // A fresh display built with the tracking result and options draws the found
            // trackspots and tracks as an overlay on the net image.
            nimgDisplay = new FNTDdisplay( outer.nimg, outer.ft, outer.options );
            //restore old slice
            outer.nimg.setPosition( iChannel, iSlice, iFrame );
            nimgDisplay.updateAndDrawOverlay( );
            nimgDisplay.show( );
            outer.nimg.getWindow().toFront();

            // The average image overlay is only refreshed when that window is open; a closed
            // average image keeps its old overlay until shown again.
            if (avgImg!=null && avgImg.isVisible())
            {
                avgImgDisplay = new FNTDdisplay( avgImg, outer.ft, outer.options );
                avgImgDisplay.show( );
                avgImg.getWindow().toFront();
            }

            //update information about input and derived quantities
            trackingOptionsUsed.incrementCounter( );
            trackingOptionsUsed.addValue( "id",              outer.options.sampleID             );
            trackingOptionsUsed.addValue( "radius",        outer.options.trackerOptions.rad               );
            trackingOptionsUsed.addValue( "cutoff",        outer.options.trackerOptions.cut               );
            trackingOptionsUsed.addValue( "percentile",    outer.options.trackerOptions.threshold         );
            trackingOptionsUsed.addValue( "absolute.threshold",    outer.options.trackerOptions.absoluteThreshold ? 1.0 : 0.0 );

            // Linking weights and relink settings for this run; the relink flag becomes 1.0 or
            // 0.0.
            linkingOptionsUsed.incrementCounter( );
            linkingOptionsUsed.addValue( "id",               outer.options.sampleID         	 );
            linkingOptionsUsed.addValue( "link.range",         outer.options.linkerOptions.linkRange      );
            linkingOptionsUsed.addValue( "weight.distance",     outer.options.linkerOptions.lSpace         );
            linkingOptionsUsed.addValue( "weight.intensity",    outer.options.linkerOptions.l_i            );
            linkingOptionsUsed.addValue( "weight.velocity",     outer.options.linkerOptions.l_v            );
            linkingOptionsUsed.addValue( "weight.angle",        outer.options.linkerOptions.l_a            );
            linkingOptionsUsed.addValue( "max_angle",         outer.options.linkerOptions.maxAngle       );
            linkingOptionsUsed.addValue( "angle_history",     outer.options.linkerOptions.angleHistory   );
            linkingOptionsUsed.addValue( "relink",         outer.options.linkerOptions.relink ? 1.0 : 0.0          );
            linkingOptionsUsed.addValue( "relink.cost_factor", outer.options.linkerOptions.relink_cost_factor );
            linkingOptionsUsed.addValue( "relink.distance",    outer.options.linkerOptions.relink_distance    );
            
            // Processing thresholds for this run, written as one row alongside the tracking and
            // linking options.
            processingOptionsUsed.incrementCounter( );
            processingOptionsUsed.addValue( "id",               outer.options.sampleID         	 );
            processingOptionsUsed.addValue( "min.no.trackspot",        outer.options.processingOptions.minNoTrackspots             );
            processingOptionsUsed.addValue( "min.no.slices",           outer.options.processingOptions.minNoSlices              );
            processingOptionsUsed.addValue( "evaluation.radius",      outer.options.processingOptions.evaluationRadius       );
            processingOptionsUsed.addValue( "critical.distance",      outer.options.processingOptions.criticalDistance       );
            
            // Summary counts for this run, read from the tracking result just stored in outer.ft.
            trackingResults.incrementCounter( );
            trackingResults.addValue( "id",               outer.options.sampleID                     );
            trackingResults.addValue( "trackspots found",    outer.ft.getTotalNumberOfParticles()   );
            trackingResults.addValue( "tracks found",         outer.ft.getTotalNumberOfTracks()  );

            // Pre-increment: after the first run runNo becomes 1 and the button reads "run 2",
            // ready for the next run.
            trackButton.setLabel( getTrackButtonLabel( ++runNo ) );
            trackButton.setEnabled( true );

            // Evaluation needs both trackspots and tracks. If either count is zero the button is
            // disabled and the user is warned, e.g. 120 trackspots but 0 tracks still blocks
            // evaluation.
            if ( ( outer.ft.getTotalNumberOfParticles()==0
                    || outer.ft.getTotalNumberOfTracks()==0 ) )
            {
                evaluateButton.setEnabled( false );
                IJ.showMessage( "Warning!", "No trackspots / tracks found - adjust settings?" );
            }
            else
                evaluateButton.setEnabled( true  );

            trackedLabel.setForeground( Color.GREEN );

            messageLabel.setText( Misc.fixedLengthString( readyMsg, messageLength ) );
            messageLabel.setForeground( Color.GREEN );
        }
    }

    //evaluate tracking cycles
    private class EvaluateActionListener implements ActionListener
    {
        public EvaluateActionListener(  )
        {
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {
            // The order matters because each stage consumes the previous output: trackspots are
            // built from the raw, background and net images plus tracks, corrected for spherical
            // aberration, grouped into tracks, then corrected for angular dependency, sensitivity
            // fluctuation and field-of-view non-uniformity.
            outer.dfTrackspots = new TrackspotResults(outer.img, outer.bimg, outer.nimg, outer.ft, 
                    outer.options);
            SphericalAbberationCorrector sac = new SphericalAbberationCorrector(outer.dfTrackspots, outer.options);        
            outer.dfTrackspots = sac.getCorrectedResults();
            outer.dfTracks = new TrackResults(outer.dfTrackspots, outer.options);
            AngularDependencyCorrector adc = new AngularDependencyCorrector(outer.dfTracks, outer.options);
            outer.dfTracks = adc.getCorrectedResults();
            
            // An IOException here only reports an error. dfTracks keeps the angular-corrected
            // values and the FOV step still runs on them.
            try {
                SensitivityFluctuationCorrector sfc = new SensitivityFluctuationCorrector(outer.dfTracks, outer.options);
                outer.dfTracks = sfc.getCorrectedResults();
            }
            catch ( IOException ex) {
                FNTDprogress.error( "Error while doing sensitivity correction: " + ex.getClass( ).getCanonicalName( ) );
            }
            
            // Likewise, a failure here leaves dfTracks as it was after the sensitivity step, and
            // the table is still filled.
            try {
                FOVnonUniformityCorrector fnc = new FOVnonUniformityCorrector(outer.dfTracks, outer.options);
                outer.dfTracks = fnc.getCorrectedResults();
            }
            catch ( IOException ex) {
                FNTDprogress.error( "Error while doing FOV correction: " + ex.getClass( ).getCanonicalName( ) );
            }
            
            // The property array is indexed column first, then row. For example, 4 columns and 10
            // tracks gives dfTracksTable[4][10], and the loops below add 10 rows of 4 named values
            // each.
            double[][] dfTracksTable = outer.dfTracks.getProperties();
            // Cleared so the table holds only the latest evaluation instead of appending to
            // earlier ones.
            tracksResults.reset();
            for (int i=0; i<dfTracksTable[0].length; i++)
            {
                tracksResults.incrementCounter();
                for (int j=0; j<dfTracksTable.length; j++)
                {
                    tracksResults.addValue( outer.dfTracks.getColumnName(j),
                            dfTracksTable[j][i] );
                }
            }
            
            tracksResults.show( "Track Results" );
        }
    }

    //load options 
    private class LoadOptionsActionListener implements ActionListener
    {
        public LoadOptionsActionListener( )
        {   
        }
        
        @Override
        public void actionPerformed( ActionEvent event )
        {
            //import options from R-package xml file
            YesNoCancelDialog yncd = new YesNoCancelDialog(null, "Import options from xml file", "Do you want to import image data from an FNTD R-package xml-file?");
            if (yncd.cancelPressed())
                return;
            if (yncd.yesPressed())
            {
                OpenDialog od = new OpenDialog("FNTD R-package xml-file");
                // After reading the xml file, the base path moves to the file's folder, so the
                // automatic metadata and tracking file lookups below resolve next to it.
                outer.options.readOldRstyleXML(od.getPath());     
                path = Paths.get(od.getPath()).toAbsolutePath().getParent().toString();
            }
            
            //import image meta data
            yncd = new YesNoCancelDialog(null, "Import image meta data", "Do you want to import image meta data from xls file?");
            if (yncd.cancelPressed())
                return;
            if (yncd.yesPressed())
            {
                YesNoCancelDialog yncd2 = new YesNoCancelDialog(null, "Automatic import image meta data", "Do you want to import image meta data from xls file given in options?");
                if (yncd2.cancelPressed())
                    return;
                String metaDataPath;  
                if (yncd2.yesPressed())
                {
                    // Automatic mode joins the base path with the metadata file name held in the
                    // batch options.
                    metaDataPath = Paths.get(path,outer.options.runOptions.metaDataFile).toString(); 
                }
                else
                {
                    OpenDialog od = new OpenDialog("Meta data file");
                    metaDataPath = od.getPath();
                }         
                try {
                    // selectID runs before the read, and readMetaDataXLS receives
                    // outer.options.sampleID as it stands after that call. Any exception is only
                    // printed to standard output and the import moves on to the next question.
                    outer.options.selectID(metaDataPath);
                    outer.options.readMetaDataXLS(metaDataPath,outer.options.sampleID); 
                }
                catch ( Exception e){
                    System.out.println("Irgendwas ist faul...");
                }
            }
            
            //import tracking / linking parameters
            yncd = new YesNoCancelDialog(null, "Import tracking parameters", "Do you want to import tracking / linking / processing parameters from xls file?");
            if (yncd.cancelPressed())
                return;
            if (yncd.yesPressed())
            {
                YesNoCancelDialog yncd2 = new YesNoCancelDialog(null, "Automatic import", "Do you want to import tracking / linking / processing parameters from xls file given in options?");
                if (yncd2.cancelPressed())
                    return;
                String trackingDataPath;  
                if (yncd2.yesPressed())
                {
                    // Automatic mode joins the base path with the tracking parameter file name
                    // from the batch options.
                    trackingDataPath = Paths.get(path,outer.options.runOptions.trackingParFile).toString(); 
                }
                else
                {
                    OpenDialog od = new OpenDialog("Tracking data file");
                    trackingDataPath = od.getPath();
                }
                try {
                    // Parameters are read for the current sample id. Failures are printed to
                    // standard output only, leaving the options as they were before the call.
                    outer.options.readTrackingXLS(trackingDataPath,outer.options.sampleID); 
                }
                catch ( Exception e){
                    System.out.println("Irgendwas ist faul...");
                }
            }
        }
    }
    
    /**
     * Builds the average intensity image from the current net image and titles it after the
     * sample. It wraps it with the current tracking result, which is null before the first run,
     * and shows it. Each call replaces avgImg with a new image.
     */
    private void showAvgIntensityImage()
    {
        avgImg = AverageIntensityImage.getImage(outer.nimg);
        avgImg.setTitle(outer.options.sampleID + " - average intensity" );
        avgImgDisplay = new FNTDdisplay( avgImg, outer.ft, outer.options, false );
        avgImg.show( );
    }
    
    private class AvgIntensityActionListener implements ActionListener
    {
        public AvgIntensityActionListener( )
        {
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {          
            // Each press builds a fresh average image from outer.nimg rather than reshowing the
            // earlier one.
            showAvgIntensityImage();
        }
    }
    
    //show original image
    private class OriginalActionListener implements ActionListener
    {
        public OriginalActionListener( )
        {
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {          
            // Guarded because the button is usable before any image has been loaded.
            if (outer.img != null)
            {
                outer.img.show( );
                outer.img.getWindow().toFront( );
            }
        }
    }
    
    private class ImagesChoiceItemListener implements ItemListener
    {
        public ImagesChoiceItemListener( )
        {
        }

        @Override
        public void itemStateChanged( ItemEvent e )
        {          
        }
    }

    private class ImagesChoiceMouseListener implements MouseListener
    {
        public ImagesChoiceMouseListener( )
        {
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {          
            imagesChoice.getSelectedIndex();
        }
        @Override
        public void mousePressed( MouseEvent e )
        {          
        }
        @Override
        public void mouseReleased( MouseEvent e )
        {          
            imagesChoice.getSelectedIndex();
        }
        @Override
        public void mouseEntered( MouseEvent e )
        {          
        }
        @Override
        public void mouseExited( MouseEvent e )
        {          
        }
    }
    
    
    private class BackgroundActionListener implements ActionListener
    {
        public BackgroundActionListener( )
        {
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {          
            // The button is only enabled after pre-processing, which is what sets outer.bimg.
            outer.bimg.show( );
            outer.bimg.getWindow().toFront( );
        }
    }
    
    private class CurrentActionListener implements ActionListener
    {
        public CurrentActionListener( )
        {
        }

        @Override
        public void actionPerformed( ActionEvent event )
        {          
            // Shows the net image, which after tracking carries the overlay of the latest run.
            outer.nimg.show( );
            outer.nimg.getWindow().toFront( );
        }
    }
    
    /**
     * Copies the current tracking, linking and processing options as one tab-separated line of 21
     * fields, led by the sample id, so a paste into a spreadsheet fills one row. Flags are written
     * as TRUE or FALSE, and the two minimum counts go through Double.toString, so a whole value
     * such as 3 appears as 3.0.
     */
    public class CopyOptionsActionListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            String str=outer.options.sampleID + "\t" + 
                Integer.toString(outer.options.trackerOptions.rad) + "\t" + 
                Double.toString(outer.options.trackerOptions.cut) + "\t" + 
                Double.toString(outer.options.trackerOptions.threshold) + "\t" + 
                Boolean.toString(outer.options.trackerOptions.absoluteThreshold).toUpperCase() + "\t" + 
                Integer.toString(outer.options.linkerOptions.linkRange) + "\t" +
                Double.toString(outer.options.linkerOptions.maxDisplacement) + "\t" +
                Double.toString(outer.options.linkerOptions.radius) + "\t" +
                Double.toString(outer.options.linkerOptions.lSpace) + "\t" +
                Double.toString(outer.options.linkerOptions.l_i) + "\t" +
                Double.toString(outer.options.linkerOptions.l_v) + "\t" +
                Double.toString(outer.options.linkerOptions.l_a) + "\t" +
                Double.toString(outer.options.linkerOptions.maxAngle) + "\t" +
                Integer.toString(outer.options.linkerOptions.angleHistory) + "\t" +
                Boolean.toString(outer.options.linkerOptions.relink).toUpperCase() + "\t" +
                Double.toString(outer.options.linkerOptions.relink_cost_factor) + "\t" +
                Double.toString(outer.options.linkerOptions.relink_distance) + "\t" +
                Double.toString(outer.options.processingOptions.evaluationRadius) + "\t" +
                Double.toString(outer.options.processingOptions.criticalDistance) + "\t" +
                Double.toString(outer.options.processingOptions.minNoTrackspots) + "\t" +
                Double.toString(outer.options.processingOptions.minNoSlices);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            StringSelection strSel = new StringSelection(str);
            // No clipboard owner is registered, so nothing is notified when another program
            // replaces the contents.
            clipboard.setContents(strSel, null);
        }
    }
}
