package com.fenravo.mozi24;

import android.os.Bundle;
import android.widget.TextView;

import hu.bririlio.mozi24.R;

/**
 * A cinema's ticket information, given in the "info" extra.
 */
public class TicketInfoActivity extends ListViewBaseActivity<Void> {

	static {
		TAG = "TicketInfoActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.preCreate(savedInstanceState, R.layout.activity_info);
		setTitle(getString(R.string.title_ticket_info));
		buildBasicView();
	}

	@Override
	protected void buildBasicView() {
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(getIntent().getStringExtra("info"));
		text.setTypeface(font);
	}

	@Override
	protected void invalidateDownloads() {
	}
}
