package eu.evratix.kolektor.tools;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Capture activity used for scanning barcodes with the camera.
 */
public class BarcodeCaptureActivity extends CaptureActivity {
}
