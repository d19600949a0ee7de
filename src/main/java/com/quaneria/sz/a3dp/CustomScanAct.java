/*
 * Barcode scan screen built on ZXing's capture activity, using its own layout with a button that
 * ends scanning and tells the caller the user chose handwritten entry.
 */
package com.quaneria.sz.a3dp;

import android.content.Intent;
import android.view.View;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CustomScanAct extends CaptureActivity {

	@Override
	protected DecoratedBarcodeView initializeContent() {
		setContentView(R.layout.activity_custom_scan);
		findViewById(R.id.handwrite).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("Data", "handwrite");
				// Result code 1 is Android's RESULT_FIRST_USER, distinct from OK and cancelled.
				setResult(1, data);
				finish();
			}
		});
		return findViewById(R.id.zxing_barcode_scanner);
	}
}
