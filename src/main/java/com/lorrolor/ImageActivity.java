/*
 * Fills the screen with the drawable whose resource name arrives in the image_name extra; a tap
 * anywhere closes it.
 */
package com.lorrolor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/* Shows the drawable named by the extra image_name (MainActivity.launchImage). */
public class ImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(getResources().getIdentifier(getIntent().getStringExtra("image_name"), "drawable", getPackageName()));
		imageView.setOnClickListener(v -> finish());
		setContentView(imageView);
	}
}
