package com.valrotia.david.tivo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tivo.core.ds.TeDict;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.sdk.Application;
import com.tivo.hme.sdk.HmeEvent;
import com.tivo.hme.sdk.View;

import org.junit.jupiter.api.Test;

import stubs.HmeHost;

class RemotePickerTest {
    /**
     * An application that hands over to the picker at its "picker" attribute, with its "remote"
     * attribute as the REMOTE to start at, and shows what comes back.
     */
    public static class Caller extends Application {
        private boolean away;

        public void init(IContext context) throws Exception {
            super.init(context);
            TeDict params = new TeDict();
            params.add(RemotePicker.TEDICT_REMOTE, context.getConnectionAttribute("remote"));
            away = true;
            transitionForward(context.getConnectionAttribute("picker"), params, null);
        }

        public boolean handleEvent(HmeEvent event) {
            if (away && event instanceof HmeEvent.InitInfo) {
                TeDict params = ((HmeEvent.InitInfo) event).getParams();
                View text = new View(getRoot(), 0, 0, 640, 40);
                text.setResource(createText("default-20.font", "0xffffff",
                    "back: " + (params == null ? "nothing" : params.getStringOrDefault(RemotePicker.TEDICT_REMOTE, 0, "no remote"))));
            }
            return super.handleEvent(event);
        }
    }

    /** The screens of a box of model 748 that calls the picker and presses the keys. */
    private static String pick(String remote, String... keys) throws Exception {
        try (HmeHost picker = new HmeHost("com.valrotia.david.tivo.RemotePicker");
             HmeHost caller = new HmeHost("--attr", "tsn=7480001234567890", "--attr", "picker=" + picker.getBaseURL(),
                 "--attr", "remote=" + remote, Caller.class.getName())) {
            StringBuilder screens = new StringBuilder();
            for (String key : keys) {
                screens.append(caller.screen()).append("----\n");
                caller.command(key);
            }
            return screens.append(caller.screen()).toString();
        }
    }

    @Test
    void startsAtTheBoxModelsRemoteAndHandsTheChosenOneBack() throws Exception {
        String[] screens = pick("", "down", "select").split("----\n");
        assertTrue(screens[0].contains("text \"Premiere remote\""), screens[0]);
        assertTrue(screens[0].contains("stream http://images.example.com/remotes/premiere.png"), screens[0]);
        assertTrue(screens[0].contains("image com/valrotia/david/tivo/keys/a.png (complete)"), screens[0]);
        assertTrue(screens[1].contains("text \"Keyboard remote\""), screens[1]);
        assertTrue(screens[2].contains("\"back: KEYBOARD_REMOTE\""), screens[2]);
    }

    @Test
    void startsAtTheRemoteAskedForAndAnotherKeyCancels() throws Exception {
        String[] screens = pick("LIT_REMOTE", "left", "clear").split("----\n");
        assertTrue(screens[0].contains("text \"Lit remote\"") && !screens[0].contains("text \"<\""), screens[0]);
        assertTrue(screens[1].contains("text \"Lit remote\""), screens[1]);
        assertTrue(screens[2].contains("\"back: nothing\""), screens[2]);
    }
}
