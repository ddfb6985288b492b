package com.valrotia.david.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProxyCoderTest {
    @Test
    void mainTurnsShortAndLongUrlsIntoTheirProxyFormAndBack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ProxyCoder.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String printed = out.toString();
        // each URL: compressed and back, then proxied (plain ?u= or compressed ?z=) and back
        assertEquals(5, Arrays.stream(printed.split("\n")).filter(l -> l.matches("\\d+ --> \\d+ : true")).count(), printed);
        assertEquals(5, Arrays.stream(printed.split("\n")).filter(l -> l.matches("\\d+:true true")).count(), printed);
        assertTrue(printed.contains("/p?z=") && printed.contains("/p?u="), printed);
    }
}
