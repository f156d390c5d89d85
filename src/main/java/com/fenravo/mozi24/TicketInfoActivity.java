package com.fenravo.mozi24;

import hu.bririlio.mozi24.R;

/**
 * A cinema's ticket information, given in the "info" extra, on the info page.
 */
public class TicketInfoActivity extends InfoActivity {

	@Override
	protected void buildBasicView() {
		setTitle(getString(R.string.title_ticket_info));
		show(getIntent().getStringExtra("info"));
	}
}
