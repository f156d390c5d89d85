package com.fenravo.mozi24.xml.dto;

import java.io.Serializable;

/**
 * Common base of the DTOs: serializable for the disk cache, with the id the handlers set.
 */
public abstract class BaseDto implements Serializable {

	private static final long serialVersionUID = 1L;
	public int id;
}
