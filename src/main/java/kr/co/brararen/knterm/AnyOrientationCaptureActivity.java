/*
 * Opens the barcode library's capture screen and adds no behavior of its own.
 */
package kr.co.brararen.knterm;

import com.journeyapps.barcodescanner.CaptureActivity;

public class AnyOrientationCaptureActivity extends CaptureActivity {}
