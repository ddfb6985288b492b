/*
 * Full-screen menu that lets the user toggle the application's ticker, audio display, background
 * images and brand, pause audio, or open the app-specific or global settings screen. The
 * constructor builds the list before styling it, because initDisplay sets up and focuses the list
 * that initList creates. A selection reaches handleAction as ACTION_SELECT_MENU and is dispatched
 * by the focused item's text, while ACTION_EXIT closes the menu.
 */
package com.valrotia.david.tivo.multitasker;

import com.valrotia.david.tivo.widgets.GenericList;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.util.Vector;

class MultiTaskerMenu extends BScreen
{
    private static final String ACTION_SELECT_MENU = "menuSelection";
    private static final String ACTION_EXIT = "menuExit";

    private GenericList list;

    public MultiTaskerMenu(MultiTaskerApplication app)
    {
        super(app);
        initList();
        initDisplay();
    }

    private void initDisplay()
    {
        setResource(createColor(Color.black));
        list.setBarAndArrows(0, 0, ACTION_EXIT, ACTION_SELECT_MENU);
        // Focus starts on the first row, and the list then takes keyboard focus.
        list.setFocus(0, false);
        list.setFocus();

    }

    private void initList()
    {
        // The app name labels the app-specific settings item; for example "/myapp/" is trimmed to
        // "myapp", giving "myapp Settings".
        String name = getMApp().getFactory().getAppName();

        // remove any silly leading or trailing /s
        if (name.startsWith("/"))
        {
            name = name.substring(1);
        }
        if (name.endsWith("/"))
        {
            name = name.substring(0, name.length() - 1);
        }
        list = new GenericList(this, 82, 54, getWidth() - 64 - 100, getHeight() - 48 - 60, 50);
        Vector items = new Vector();
        items.add("Ticker On/Off");
        items.add("Audio Display On/Off");
        items.add("Audio Pause");
        items.add("Images On/Off");
        items.add("Brand On/Off");
        items.add(name + " Settings");
        items.add("Global Settings");
        list.add(items);
        list.setSelectAction(ACTION_SELECT_MENU);

    }

    private MultiTaskerApplication getMApp()
    {
        return ((MultiTaskerApplication) getApp());
    }

    /** A display that was off at start has no view yet: showing creates it; else it toggles. */
    private static void showOrToggle(Object view, Runnable show, Runnable toggle)
    {
        if (view == null)
        {
            show.run();
        }
        else
        {
            toggle.run();
        }
    }

    public boolean handleAction(BView view, Object action)
    {
        if (action.equals(ACTION_SELECT_MENU))
        {
            // The range check keeps list.get from running when no valid row is focused.
            int foc = list.getFocus();
            if (foc >= 0 && foc < list.size())
            {
                Object listitem = list.get(foc);
                if (listitem.equals("Ticker On/Off"))
                {
                    // Ticker, audio display and brand use showOrToggle, because each view may not
                    // exist yet.
                    showOrToggle(getMApp().getTickerView(), getMApp()::showTickerTape, getMApp()::toggleTickerTape);
                }
                else if (listitem.equals("Audio Display On/Off"))
                {
                    showOrToggle(getMApp().getAudioView(), getMApp()::showAudio, getMApp()::toggleAudio);
                }
                else if (listitem.equals("Audio Pause"))
                {
                    // Pause is ignored when no audio view exists.
                    if (getMApp().getAudioView() != null)
                    {
                        getMApp().getAudioView().pause();
                    }
                }
                else if (listitem.equals("Images On/Off"))
                {
                    getMApp().toggleBackgroundImage();
                }
                else if (listitem.equals("Brand On/Off"))
                {
                    showOrToggle(getMApp().getBrandView(), getMApp()::showBrand, getMApp()::toggleBrand);
                }
                else if (listitem.equals("Global Settings"))
                {
                    // This test has to come before the endsWith(" Settings") branch, because
                    // "Global Settings" also ends with " Settings" and would otherwise open the
                    // app-specific screen. Both settings branches pop the menu first, so the
                    // preferences screen replaces it rather than stacking above it.
                    getBApp().pop();
                    getBApp().push(new MultiTaskerPreferences(getMApp(), false), 1);
                }
                else if (listitem.toString().endsWith(" Settings"))
                {
                    // the app-specific settings item
                    getBApp().pop();
                    // true here, against false in the global branch, selects the app-specific
                    // preferences.
                    getBApp().push(new MultiTaskerPreferences(getMApp(), true), 1);
                }
            }
            // The selection is consumed even when the focus was out of range or no item matched.
            return true;
        }
        else if (action.equals(ACTION_EXIT))
        {
            getBApp().pop();
            return true;
        }
        return super.handleAction(view, action);
    }

}
