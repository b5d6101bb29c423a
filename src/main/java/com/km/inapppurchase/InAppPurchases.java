/*
 * Upgrade screen with no title bar that returns the user's choice to its caller: RESULT_OK from
 * onUpgrade, RESULT_CANCELED from onClickInAppClose, each with an empty intent.
 */
package com.km.inapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.km.faceswap.R;

public class InAppPurchases extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_in_app_purchases);

	}

	public void onUpgrade(View view) {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void onClickInAppClose(View view) {
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
}
