/*
 * Combines several Brand implementations, named as a comma-separated list in the "Brand.class"
 * option, into one Brand that rotates between them. init fills classList by instantiating each
 * name through the application and initialising it, and getUpdatedBrand then asks them in turn,
 * with index as the shared cursor. The local-option methods merge or search the answers of those
 * entries that also provide local options, in list order.
 */
package com.valrotia.david.tivo.multitasker;

import com.tivo.hme.bananas.BView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MultiBrand implements Brand, LocalOptionProvider
{
    List classList = new ArrayList();
    int index = 0;

    public BView getUpdatedBrand(BView parent)
    {
        // Each brand is asked at most once, starting at the cursor, and the cursor moves past
        // every brand asked, so the next call starts after the last one tried. Example with three
        // brands and index 1, where brand 1 returns null and brand 2 a view: brand 1 is asked,
        // index becomes 2, brand 2 is asked, index wraps to 0, and brand 2's view is returned. If
        // every brand returns null the loop stops back at startIndex and null is returned.
        int startIndex = index;
        BView nextContent = ((Brand) classList.get(index)).getUpdatedBrand(parent);
        index++;
        index %= classList.size();
        while (nextContent == null && index != startIndex)
        {
            nextContent = ((Brand) classList.get(index)).getUpdatedBrand(parent);
            index++;
            index %= classList.size();
        }
        return nextContent;
    }

    public void init(MultiTaskerApplication app)
    {

        String brandClasses = app.getOption("Brand.class");

        String[] classes = brandClasses.split(",");
        for (int i = 0; i < classes.length; i++)
        {
            String className = classes[i].trim();
            Brand brand = instantiateBrand(className, app);
            if (brand != null)
            {
                // A name for which instantiateBrand returns null is skipped, and the remaining
                // names are still processed.
                classList.add(brand);
                brand.init(app);
            }
        }

    }

    private Brand instantiateBrand(String className, MultiTaskerApplication app)
    {
        return (Brand) app.instantiateClass(className);
    }

    public Collection getLocalOptionNames()
    {
        ArrayList localOptionNames = new ArrayList();
        Iterator iter = classList.iterator();
        while (iter.hasNext())
        {
            Object plugin = iter.next();
            if (plugin instanceof LocalOptionProvider)
            {
                // Names from all providers are concatenated in list order, and duplicates are
                // kept.
                localOptionNames.addAll(((LocalOptionProvider) plugin).getLocalOptionNames());
            }
        }
        return localOptionNames;
    }

    public Map getLocalOptionPreferences()
    {
        LinkedHashMap localOptionPrefs = new LinkedHashMap();
        Iterator iter = classList.iterator();
        while (iter.hasNext())
        {
            Object plugin = iter.next();
            if (plugin instanceof LocalOptionProvider)
            {
                // With putAll, a later brand's entry for the same key replaces an earlier one,
                // while LinkedHashMap keeps the first insertion position of each key.
                localOptionPrefs.putAll(((LocalOptionProvider) plugin).getLocalOptionPreferences());
            }
        }
        return localOptionPrefs;
    }

    public String getLocalOptionDefault(String key)
    {
        // The first non-null default in classList order wins, and null means no provider gave one.
        Iterator iter = classList.iterator();
        while (iter.hasNext())
        {
            Object plugin = iter.next();
            if (plugin instanceof LocalOptionProvider)
            {
                String localOptionDef = ((LocalOptionProvider) plugin).getLocalOptionDefault(key);
                if (localOptionDef != null)
                {
                    return localOptionDef;
                }
            }
        }
        return null;
    }

}
