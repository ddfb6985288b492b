/*
 * Combines the BackgroundImage plugins named in the comma-separated BackgroundImage.class option
 * and serves image URIs from them in rotation. init instantiates each class, keeps those that are
 * not null and initializes them in list order. getNextImage moves to the next plugin on every
 * call, and the option methods merge the names, preferences and defaults of plugins that also
 * provide local options.
 */
package com.valrotia.david.tivo.multitasker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MultiBackgroundImage implements BackgroundImage, LocalOptionProvider {
	
	List classList = new ArrayList();
	int index = 0;
	
	public void init(MultiTaskerApplication app) {
		String imageClasses = app.getOption("BackgroundImage.class");
		String[] classes = imageClasses.split(",");
		for (int i = 0 ; i < classes.length ; i ++) {
			String className = classes[i].trim();
			BackgroundImage backgroundImage = instantiateBackgroundImage(className, app);
			if (backgroundImage != null) {
			    classList.add(backgroundImage);
			    backgroundImage.init(app);
			}
		}
		
	}

	/**
	 * The index advances even when a plugin returns null, so a caller that retries reaches the
	 * next plugin; with two plugins the calls alternate 0, 1, 0. An empty list makes get(0) throw.
	 */
	public String getNextImage() {
		String nextContent = ((BackgroundImage)classList.get(index)).getNextImage();
		index++;
		index %= classList.size();
		return nextContent;
	}
	
	private BackgroundImage instantiateBackgroundImage(String className, MultiTaskerApplication app) {
		return (BackgroundImage)app.instantiateClass(className);
	}

	/**
	 * Names are appended in class order, and duplicates are kept.
	 */
	public Collection getLocalOptionNames() {
		ArrayList localOptionNames=new ArrayList();
		Iterator iter=classList.iterator();
		while (iter.hasNext()) {
			Object plugin=iter.next();
			if (plugin instanceof LocalOptionProvider) {
				localOptionNames.addAll(((LocalOptionProvider)plugin).getLocalOptionNames());
			}
		}
		return localOptionNames;
	}

	/**
	 * putAll lets a later plugin overwrite an earlier plugin's preference for the same key.
	 */
	public Map getLocalOptionPreferences() {
		LinkedHashMap localOptionPrefs=new LinkedHashMap();
		Iterator iter=classList.iterator();
		while (iter.hasNext()) {
			Object plugin=iter.next();
			if (plugin instanceof LocalOptionProvider) {
				localOptionPrefs.putAll(((LocalOptionProvider)plugin).getLocalOptionPreferences());
			}
		}
		return localOptionPrefs;
	
	}

	/**
	 * Returns the first non-null default in class order, or null when no plugin supplies one.
	 */
	public String getLocalOptionDefault(String name) {
		Iterator iter=classList.iterator();
		while (iter.hasNext()) {
			Object plugin=iter.next();
			if (plugin instanceof LocalOptionProvider) {
				String localOptionDef=((LocalOptionProvider)plugin).getLocalOptionDefault(name);
				if (localOptionDef!=null) {
					return localOptionDef;
				}
			}
		}
		return null;
	}
	
}
