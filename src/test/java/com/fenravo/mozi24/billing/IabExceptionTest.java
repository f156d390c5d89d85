/*
 * Checks that an IabException built with a code, a message and a cause reports that message both
 * itself and through its result, and keeps the cause.
 */
package com.fenravo.mozi24.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IabExceptionTest {

    @Test
    public void theExceptionCarriesItsResult() {
        IllegalStateException cause = new IllegalStateException();
        IabException e = new IabException(7, "Item already owned", cause);
        assertEquals("Item already owned", e.getMessage());
        assertEquals("Item already owned", e.getResult().getMessage());
        assertEquals(cause, e.getCause());
    }
}
