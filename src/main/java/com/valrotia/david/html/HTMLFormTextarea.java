package com.valrotia.david.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An HTML textarea form element.
 */
public class HTMLFormTextarea extends HTMLFormField
{
    /**
     * The contents of the field.
     */
    public String contents;

    /**
     * Kept as the raw strings from the size spec; they are not parsed as numbers.
     */
    private String cols, rows;

    /**
     * A HashMap of all of the attributes of the form element.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();
    
    /**
     * Build an HTMLFormField from the HTML that was used to generated it.
     * @param nameAndSize "name|colsxrows"
     * @param contents
     * @param form 
     * @param attributesIn a HashMap object
     * @param font
     * @param isBold
     * @param isItalic
     * @param fontSize
     */
    public HTMLFormTextarea(String nameAndSize, String contents, String form, HashMap<String, String> attributesIn, Object font, boolean isBold, boolean isItalic, int fontSize)
    {
        //"name|colsxrows"
        super(form, nameAndSize.substring(0, nameAndSize.indexOf("|")), "textarea", font, isBold, isItalic, fontSize);
        // The attributes are copied, so the caller's map can change afterwards without effect.
        this.attributes.putAll(attributesIn);
        // Presence of "disabled" alone disables the textarea.
        disabled = attributes.get("disabled") != null;
        // Worked example: "comments|40x5" gives name "comments", cols "40", rows "5".
        this.contents = contents;
        // nameAndSize must contain "|" or the super call above throws
        // StringIndexOutOfBoundsException.
        String sizeString = nameAndSize.substring(nameAndSize.indexOf("|") + 1);
        // sizeString must contain "x", otherwise substring throws StringIndexOutOfBoundsException.
        cols = sizeString.substring(0, sizeString.indexOf("x"));
        rows = sizeString.substring(sizeString.indexOf("x") + 1);
    }
    
    /**
     * For this form element, return the values to be submitted for this element. Usually strings. Get an empty 
     * list, one String-pair, or several if the element gathers several pieces of data.
     * @return a list of name/value pairs
     */
    public List<? extends String[]> getSubmissions()
    {
        // A new list is built on every call.
        ArrayList<String[]> result = new ArrayList<String[]>();

        // if the element is disabled or unnamed, then there is no submission for it
        if (disabled || name == null) return result;
        
        // Contents are sent as they are and may be null.
        result.add(new String[]{this.name, this.contents});
        
        return result;
    }

    /**
     * Columns as given in the size spec, unparsed.
     */
    public String getCols()
    {
        return cols;
    }
    
    /**
     * Rows as given in the size spec, unparsed.
     */
    public String getRows()
    {
        return rows;
    }
}
