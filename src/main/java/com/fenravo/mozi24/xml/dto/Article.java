/*
 * Article data: a type plus lead, main image, publication text and author, all defaulting to empty
 * strings.
 */
package com.fenravo.mozi24.xml.dto;

public class Article extends TitledDto {

	private static final long	serialVersionUID	= -198005306899753375L;
	public ArticleType type;
	public String lead = "";
	public String mainImage = "";
	public String publicated = "";
	public String author = "";

}
