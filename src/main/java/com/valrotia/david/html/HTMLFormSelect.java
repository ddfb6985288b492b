package com.valrotia.david.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An HTML select form element.
 */
public class HTMLFormSelect extends HTMLFormField
{
    /**
     * Map between internal values and displayed values for this select, in the order that they are displayed.
     */
    public LinkedHashMap<String, String> valuesDisplays;
    
    /**
     * The indices into <code>valuesDisplays</code> that will be submitted for this select. If empty,
     * nothing is submitted. If more than one element, we'll submit 
     * multiple values. 
     */
    public ArrayList<Integer> selectedIndices = new ArrayList<Integer>();

    /**
     * A HashMap of all of the attributes of the form element.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();
        
    
    /**
     * Build an HTMLFormField from the HTML that was used to generated it.
     * @param form 
     * @param attributesIn a HashMap object
     * @param name
     * @param type
     * @param optionsText the default value on the first line, then one "display&lt;TAB&gt;value" line per option
     * @param font
     * @param isBold
     * @param isItalic
     * @param fontSize
     */
    public HTMLFormSelect(String form, HashMap<String, String> attributesIn, String name, String type, String optionsText, Object font, boolean isBold, boolean isItalic, int fontSize)
    {
        // The option text is a newline-separated list; its first line is the default value and
        // each later line is "display<TAB>value".
        super(form, name, type, font, isBold, isItalic, fontSize);
        this.attributes.putAll(attributesIn);
        // Presence of "disabled" alone disables the select.
        disabled = attributes.get("disabled") != null;

        // read in the initial selection (everything before the first NL)
        int nl = optionsText.indexOf('\n');
        // With no newline the whole text is taken as the default and the option list is empty.
        if (nl < 0) nl = optionsText.length();
        
        // we'll track a single default selection in optionsDefault; the entire list in optionsText
        String optionsDefault = optionsText.substring(0, nl);
        // The text after the first newline becomes the option list.
        optionsText = nl < optionsText.length() ? optionsText.substring(nl+1) : "";
        
        LinkedHashMap<String, String> optionsMap = new LinkedHashMap<String, String>();
        
        // An empty option list yields no options.
        String[] options = optionsText.length() == 0 ? new String[0] : optionsText.split("\n");
        for (String option: options)
        {
            // Only the first two TAB-separated parts are used; any further parts are ignored.
            String[] splitted = option.split("\t", -1);
            
            // only collect the display value if no <TAB>
            if (splitted.length == 1) {
                // An option without a value uses its text as its value.
                optionsMap.put(splitted[0], UnicodeHelper.fixTextForRendering(splitted[0]));
                // select this option if its text is the default
                if (splitted[0].equals(optionsDefault))
                {
                    // The index is the option's position in insertion order, which matches the
                    // loop order in getSubmissions.
                    selectedIndices.add(optionsMap.size()-1);
                }
            }
            else if (splitted.length > 1)
            {
                // A repeated value overwrites the display but keeps its first position in the
                // LinkedHashMap, so size()-1 points at the last position, not at the overwritten
                // entry.
                optionsMap.put(splitted[1], UnicodeHelper.fixTextForRendering(splitted[0]));
                
                // select this option if its value is the default
                if (splitted[1].equals(optionsDefault))
                    selectedIndices.add(optionsMap.size()-1);
            }
        }
        
        // The LinkedHashMap keeps display order, which getSubmissions relies on to map indices to
        // values.
        valuesDisplays = optionsMap;

    }
    
    /**
     * For this form element, return the values to be submitted for this element. Usually strings. Get an empty 
     * list, one String-pair, or several if the element gathers several pieces of data.
     * @return a list of name/value pairs
     */
    public List<? extends String[]> getSubmissions()
    {
        // Several selected indices give several name/value pairs that all share the select's name.
        ArrayList<String[]> result = new ArrayList<String[]>();

        // if the element is disabled or had no selection, then there is no submission for it
        if (!disabled && selectedIndices.size() > 0)
        {
            // submit the value of each selected option
            int index = 0;
            // The index counts insertion positions, so selectedIndices entries must be positions
            // in valuesDisplays.
            for (String value: valuesDisplays.keySet())
            {
                // contains(index) is a linear search, and autoboxing makes it compare Integer
                // values, not list positions.
                if (selectedIndices.contains(index))
                    result.add(new String[]{name, (value == null ? null : value)});

                index++;
            }
        }

        // Written to standard output on every call, including for disabled selects.
        System.out.println((disabled ? "(disabled)" : "submission:") + "select - " + name + "=" + selectedIndices);
        return result;
    }

}
