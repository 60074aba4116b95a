/*
 * Checks AvCustomHeaders built from a flat array that alternates names and values. Lookups ignore
 * case, the single-value getter returns the last value for a name, the list getter returns all
 * values in order, and a repeated name is counted once.
 */
package by.peltelin.crypto.service.hl.urlconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class AvCustomHeadersTest {

    @Test
    public void lastValueWinsAndNamesMatchInAnyCase() {
        AvCustomHeaders headers = new AvCustomHeaders(new String[]{
                "Set-Cookie", "a=1", "Content-Type", "text/plain", "set-cookie", "b=2"});

        assertEquals("b=2", headers.getValue("SET-COOKIE"));
        assertNull(headers.getValue("Location"));
        assertEquals(Arrays.asList("a=1", "b=2"), headers.getValues("Set-Cookie"));
        assertEquals(Collections.emptyList(), headers.getValues("Location"));
        assertEquals(2, headers.getNames().size());
        assertEquals(Arrays.asList("a=1", "b=2"), headers.getHeaderFieldMap().get("SET-cookie"));
        // Index 1 selects Content-Type, the second entry, whether counted by pair or by distinct
        // name.
        assertEquals("text/plain", headers.getValue(1));
    }
}
