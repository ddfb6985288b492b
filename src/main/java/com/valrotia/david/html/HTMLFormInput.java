package com.valrotia.david.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An HTML input form element.
 */
public class HTMLFormInput extends HTMLFormField
{
    /**
     * A HashMap of all of the attributes of the form element.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();
    
    /**
     * Build an HTMLFormField from the HTML that was used to generated it.
     * @param form 
     * @param attributesIn a HashMap object
     * @param font
     * @param isBold
     * @param isItalic
     * @param fontSize
     */
    public HTMLFormInput(String form, HashMap<String, String> attributesIn, Object font, boolean isBold, boolean isItalic, int fontSize)
    {
        // name and type are read from the incoming map before the copy below, because super() has
        // to be called first.
        super(form, getAttribute(attributesIn,"name"), getAttribute(attributesIn,"type"), font, isBold, isItalic, fontSize);
        // The attributes are copied into this object's own map, so changes to attributesIn
        // afterwards don't reach this field.
        this.attributes.putAll(attributesIn);
        // Only the presence of "disabled" matters; any value, even an empty one, disables the
        // field.
        disabled = attributes.get("disabled") != null;
    }
    
    /**
     * For this form element, return the values to be submitted for this element. Usually strings. Get an empty 
     * list, one String-pair, or several if the element gathers several pieces of data.
     * @return a list of name/value pairs
     */
    public List<? extends String[]> getSubmissions()
    {
        // A new list is built on every call, so callers can't change the field's state through it.
        ArrayList<String[]> result = new ArrayList<String[]>();

        // if the element is disabled, then there is no submission for it
        if (disabled) return result;

        // A missing type attribute follows the same rule as the default branch below.
        if (type == null)
        {
            // no type: submit the value if it has a name
            if (name == null) return result;
            // The value may be null when there is no "value" attribute; the pair is still added.
            result.add(new String[]{name, getAttribute("value")});
        }
        else if (type.equals("checkbox") || type.equals("radio"))
        {
            // include only checked checkboxes or radio boxes with a name
            if (getAttribute("checked") == null) return result;
            // Presence of "checked" is what counts, and putAttribute/removeAttribute are how the
            // checked state is changed.
            if (name == null) return result;
            result.add(new String[]{name, getAttribute("value")});
        }
        else if (type.equals("button") || type.equals("submit") || type.equals("image"))
        {
            // these types never produce a submission
        }
        else // any other type submits its value if it has a name
        {
            if (name == null) return result;
            result.add(new String[]{name, getAttribute("value")});
        }
        
        return result;
    }

    /**
     * Reads from the field's own copy of the attributes, not the caller's original map.
     */
    public String getAttribute(String attrName)
    {
        return attributes.get(attrName);
    }
    
    /**
     * This is static so the constructor can use it in the super() call, before the instance map
     * exists.
     */
    private static String getAttribute(HashMap<String, String> attributesIn, String attrName)
    {
        return attributesIn.get(attrName);
    }
    
    /**
     * Returns the previous value, or null if there was none.
     */
    public String putAttribute(String attrName, String attrValue)
    {
        return attributes.put(attrName, attrValue);
    }

    /**
     * Removing "checked" this way unchecks a checkbox or radio for getSubmissions.
     */
    public void removeAttribute(String attrName)
    {
        attributes.remove(attrName);
    }

}
