/*
 * Lets a plugin report its own option names, the default value for each and a map of option
 * preferences; the constants name the option types, and an image option uses the URL type.
 */
package com.valrotia.david.tivo.multitasker;

import java.util.Collection;
import java.util.Map;

/*
* Provides option names, defaults and option type preferences
*/

public interface LocalOptionProvider {

	
	public Collection getLocalOptionNames();

	public String getLocalOptionDefault(String name);
	
	public Map getLocalOptionPreferences();
	
	public static final String TYPE_STRING="String";
	public static final String TYPE_FLOAT="Float";
	public static final String TYPE_INTEGER="Integer";
	public static final String TYPE_BOOLEAN="Boolean";
	public static final String TYPE_COLOR="Color";
	public static final String TYPE_CLASS="Class";
	public static final String TYPE_URL="Url";
	public static final String TYPE_IMAGE=TYPE_URL;
	public static final String TYPE_FILE="File";
	public static final String TYPE_FOLDER="Folder";
	
}
