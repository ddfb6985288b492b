/*
 * Looks up localized UI strings in one resource bundle loaded when the class initializes; a
 * missing key comes back wrapped in exclamation marks instead of throwing, so "X" gives "!X!".
 */
package com.valrotia.david.html.hme;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.valrotia.david.html.hme.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
