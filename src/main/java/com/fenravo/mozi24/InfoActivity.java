package com.fenravo.mozi24;

import android.os.Bundle;
import android.widget.TextView;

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
		setTitle(getString(R.string.title_info));
		buildBasicView();
	}

	@Override
	protected void buildBasicView() {
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(getString(R.string.app_info));
		text.setTypeface(font);
	}

	@Override
	protected void invalidateDownloads() {
	}
}
