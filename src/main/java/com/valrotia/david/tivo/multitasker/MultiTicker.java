/*
 * Merges several TickerTape plugins, listed comma-separated in the "TickerTape.class" option, into
 * one ticker that rotates between them. It also combines their option names, definitions and
 * defaults. init must run first and load at least one ticker before getNextContent is called.
 */
package com.valrotia.david.tivo.multitasker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MultiTicker implements TickerTape, LocalOptionProvider {

    /**
     * Loaded tickers in the order they are listed in the option.
     */
    List classList = new ArrayList();

    int index = 0;


    /**
     * Returns the current ticker's segment. When that segment is null or finished, index advances
     * cyclically, so the next call asks the next ticker. For example, with 3 tickers and index 2
     * returning a finished segment, index becomes 0. The finished segment is still returned.
     */
    public TickerTape.TickerTapeSegment getNextContent()
    {
        TickerTape.TickerTapeSegment nextContent = ((TickerTape)(classList.get(index))).getNextContent();
        if(nextContent != null && nextContent.isNotFinished())
        {
            return nextContent;
        }
        else
        {
            index++;
            index %= classList.size();
            return nextContent;
        }
    }

    public void init(MultiTaskerApplication app)
    {
        String tickerClasses = app.getOption( "TickerTape.class" );  // tickertape class name list from prefs
        String[] classes = tickerClasses.split(",");

        for (int i = 0; i < classes.length; i++) {
            // Names are trimmed, so "A, B" loads A and B. Names that yield no instance are
            // skipped, and each kept ticker is initialized right after it is added.
            String className = classes[i].trim();

            TickerTape ticker = instantiateTicker(className,app);
            if (ticker != null) {
                classList.add(ticker);
                ticker.init(app);
            }
        }
    }

    private TickerTape instantiateTicker(String className, MultiTaskerApplication app)
    {
        return (TickerTape)app.instantiateClass(className);
    }

    public Collection getLocalOptionNames()
    {
        //add the options from the tickertapes
        ArrayList localOptionNames = new ArrayList();
        Iterator iter = classList.iterator();

        while(iter.hasNext())
        {
            Object plugin = iter.next();
            if(plugin instanceof LocalOptionProvider)
            {
                localOptionNames.addAll(((LocalOptionProvider) plugin).getLocalOptionNames());
            }
        }
        return localOptionNames;
    }

    /**
     * Merges definitions in list order, so a later ticker's entry replaces an earlier one with the
     * same key.
     */
    public Map getLocalOptionPreferences()
    {
        LinkedHashMap localOptionPrefs = new LinkedHashMap();

        //add the options from the tickertapes
        Iterator iter = classList.iterator();

        while(iter.hasNext())
        {
            Object plugin = iter.next();
            if(plugin instanceof LocalOptionProvider)
            {
                localOptionPrefs.putAll(((LocalOptionProvider) plugin).getLocalOptionPreferences());
            }
        }

        return localOptionPrefs;
    }
    /**
     * The first ticker in list order that returns a non-null default wins.
     */
    public String getLocalOptionDefault(String key)
    {
        //ask the tickertapes for a default
        Iterator iter = classList.iterator();
        while(iter.hasNext())
        {
            Object plugin = iter.next();
            if(plugin instanceof LocalOptionProvider)
            {
                String localOptionDef = ((LocalOptionProvider) plugin).getLocalOptionDefault(key);
                if(localOptionDef!=null) return localOptionDef;
            }
        }
        return null;
    }
}
