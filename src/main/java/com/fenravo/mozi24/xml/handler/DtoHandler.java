/*
 * Exposes parsed objects as a list of any element type.
 */
package com.fenravo.mozi24.xml.handler;

import java.util.List;

public interface DtoHandler {

    List<? extends Object> getElements();
}
