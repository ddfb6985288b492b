/*
 * Runs the KeyCodes application in an HmeHost, sends it remote keys as text commands and checks
 * the screen, which the host renders as text lines giving position, size, kind and content. The
 * first two tests cover single presses and a held key. The third calls the application factory
 * directly. It passes two connections built from proxies. The first never sends any data, and the
 * test checks that the second still yields a KeyCodes within five seconds while the first waits.
 */
package com.valrotia.david.tivo;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tivo.hme.interfaces.IContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class KeyCodesTest {
    @Test
    void showsTheCodeAndNameOfEachKeyPressedAndReleased() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.KeyCodes")) {
            host.command("5");
            String screen = host.screen();
            // A single press puts the same code, name and raw code 0 into two panels, one at x 100
            // and one at x 392.
            assertTrue(screen.contains("100,100 146x280 text \"Code: 45 KEY_NUM5\\nRawcode: 0\\n\""), screen);
            assertTrue(screen.contains("392,100 146x280 text \"Code: 45 KEY_NUM5\\nRawcode: 0\\n\""), screen);
            host.command("thumbsup");
            assertTrue(host.screen().contains("\"Code: 14 KEY_THUMBSUP"), host.screen());
        }
    }

    @Test
    void showsAHeldKeyUnderKeyRepeatAndEndsWhenLeftIsHeld() throws Exception {
        try (HmeHost host = new HmeHost("com.valrotia.david.tivo.KeyCodes")) {
            host.command("hold 7 2");
            // A held key shows up in the middle panel at x 246, between the two used for single
            // presses.
            assertTrue(host.screen().contains("246,100 146x280 text \"Code: 47 KEY_NUM7"), host.screen());
            host.command("hold left 1");
            // Holding left ends the application, and the host then shows no application.
            assertTrue(host.screen().contains("(no application)"), host.screen());
        }
    }

    /** A connection with these streams from the receiver. */
    private static IContext connection(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The proxy returns the given input for getInputStream, a fresh buffer for getOutputStream
        // and null for every other method.
        return (IContext) Proxy.newProxyInstance(IContext.class.getClassLoader(), new Class<?>[] {IContext.class},
            (proxy, method, args) -> method.getName().equals("getInputStream") ? in : method.getName().equals("getOutputStream") ? out : null);
    }

    @Test
    void aReceiverThatStallsInTheHandshakeHoldsUpNoOtherConnection() throws Exception {
        KeyCodes.KeyCodesFactory factory = (KeyCodes.KeyCodesFactory) KeyCodes.getAppFactory(KeyCodes.class.getName(), KeyCodes.class.getClassLoader(), null);
        PipedOutputStream silent = new PipedOutputStream();
        InputStream stalled = new PipedInputStream(silent);
        Thread first = new Thread(() -> {
            try {
                // The handshake read on the silent pipe blocks this thread until the pipe is
                // closed.
                factory.createApplication(connection(stalled));
            } catch (IOException e) {
                // the receiver went away
            }
        });
        first.start();
        try {
            // An empty PipedInputStream read waits in timed one-second waits, so TIMED_WAITING
            // shows the first thread is stuck in the handshake.
            while (first.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
            byte[] reply = {0x53, 0x42, 0x54, 0x56, 0, 0, 0, 49}; // the magic and version 49
            assertInstanceOf(KeyCodes.class, assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> factory.createApplication(connection(new ByteArrayInputStream(reply)))));
        } finally {
            // Closing the writing end ends the stalled read so that join can return.
            silent.close();
            first.join();
        }
    }
}
