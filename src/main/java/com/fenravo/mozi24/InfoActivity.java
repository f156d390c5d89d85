/*
 * Shows the app_info string in the base activity's font in the text view of activity_info, titled
 * title_info. There is nothing to download, so invalidateDownloads does nothing; a subclass
 * overrides buildBasicView to pass its own title and text to show.
 */
package com.fenravo.mozi24;

import android.os.Bundle;
import android.widget.TextView;

import com.fenravo.mozi24.util.UsageReporter;

import hu.bririlio.mozi24.R;

/**
 * The app's info page.
 */
public class InfoActivity extends ListViewBaseActivity<Void> {

	static {
		TAG = "InfoActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.preCreate(savedInstanceState, R.layout.activity_info);
		buildBasicView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		UsageReporter.getInstance().reportUsage("Egyeb_screenek");
	}

	@Override
	protected void buildBasicView() {
		setTitle(getString(R.string.title_info));
		show(getString(R.string.app_info));
	}

	protected void show(CharSequence info) {
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(info);
		text.setTypeface(font);
	}

	@Override
	protected void invalidateDownloads() {
	}
}
