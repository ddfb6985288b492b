/*
 * Runs ProxyCoder's self-demonstration main and checks its printed lines for five URLs, each
 * proving both its compressed form and its proxy form decode back to the original.
 */
package com.valrotia.david.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import stubs.Printed;

class ProxyCoderTest {
    @Test
    void mainTurnsShortAndLongUrlsIntoTheirProxyFormAndBack() throws Exception {
        String printed = Printed.by(() -> ProxyCoder.main(new String[0]));
        // each URL: compressed and back, then proxied (plain ?u= or compressed ?z=) and back
        assertEquals(5, Arrays.stream(printed.split("\n")).filter(l -> l.matches("\\d+ --> \\d+ : true")).count(), printed);
        assertEquals(5, Arrays.stream(printed.split("\n")).filter(l -> l.matches("\\d+:true true")).count(), printed);
        assertTrue(printed.contains("/p?z=") && printed.contains("/p?u="), printed);
    }
}
