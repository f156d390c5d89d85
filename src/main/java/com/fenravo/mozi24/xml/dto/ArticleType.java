/*
 * Each article kind carries a fixed mode and channel id; identical pairs, such as ARTICLE and
 * ARTICLE_FOR_MOVIES, return identical getter values.
 */
package com.fenravo.mozi24.xml.dto;

public enum ArticleType {
	ARTICLE(2,133),
	ARTICLE_FOR_MOVIES(2,133),
	CRITIC(1,146),
	CRITIC_FOR_MOVIES(1,146),
	DVD(3,84),
	ALL(4,0);

	private int mode;
	private int channelId;

	private ArticleType(int mode, int channelId) {
		this.mode = mode;
		this.channelId = channelId;
	}

	public int getMode() {
		return mode;
	}

	public int getChannelId() {
		return channelId;
	}
}
