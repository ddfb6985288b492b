package com.valrotia.david.html;

import java.util.List;

/**
 * HTML form element base class. A form is a collection of form fields. 
 */
public abstract class HTMLFormField extends HTMLStyleChunk
{
    /**
     * The raw form action spec of the form this field is in.
     */
    private String form;

    /**
     * The type for this HTML Form field.
     */
    public String type;

    /**
     * The name for this HTML Form field (if it has one--submit buttons usually don't).
     */
    public String name;

    /**
     * If disabled, the form element is not editable by the user and will not be submitted
     * if the form is submitted.
     */
    public boolean disabled = false;
    
    /**
     * Shows only the input type; this is null when the element had no type attribute.
     */
    public String toString()
    {
        return "form:" + type;
    }
    
    /**
     * Build an HTMLFormField from the HTML that was used to generated it.
     * @param form FormActionSpec for the form that this field is in
     * @param name the element name
     * @param type the element type
     * @param font
     * @param isBold
     * @param isItalic
     * @param fontSize
     */
    public HTMLFormField(String form, String name, String type, Object font, boolean isBold, boolean isItalic, int fontSize)
    {
        // The type is fixed at FORM for every form field, whatever its HTML input type.
        this.chunkType = ChunkType.FORM;
        this.form = form;
        this.name = name;
        this.type = type;
        this.font = font;
        this.isBold = isBold;
        this.isItalic = isItalic;
        this.fontSize = fontSize;
    }
    
    /**
     * @return the raw action specification string for this form.
     */
    public Object getFormActionSpec()
    {
        // This is the same String given to the constructor, exposed as Object.
        return form;
    }
    
    /**
     * For this form element, return the values to be submitted for this element. Usually strings. Get an empty 
     * list, one String-pair, or several if the element gathers several pieces of data.
     * @return a list of name/value pairs
     */
    public abstract List<? extends String[]> getSubmissions();
}
