package com.fenravo.mozi24;

import android.os.Bundle;

import com.fenravo.mozi24.xml.dto.ArticleType;

import hu.bririlio.mozi24.R;

/**
 * A critic article: shown as a news article, with the other critics below it.
 */
public class ArticleContentActivity extends NewsContentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		otherArticlesType = ArticleType.CRITIC;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void buildBasicView() {
		super.buildBasicView();
		setTitle(getString(R.string.title_critics));
	}
}
