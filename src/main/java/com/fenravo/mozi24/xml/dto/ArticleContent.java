package com.fenravo.mozi24.xml.dto;

import java.util.ArrayList;

/**
 * Adds body text, gallery image list, YouTube id and URL to an article; none start as null.
 */
public class ArticleContent extends Article {

	private static final long		serialVersionUID	= 7369858421894829271L;
	public String content = "";
	public ArrayList<String> gallery = new ArrayList<String>();
	public String youtubeID = "";
	public String url = "";

}
