/*
 * Combines the Audio plugins named in the comma-separated Audio.class option and hands out streams
 * from them in turn. init instantiates and initializes each class, skipping any for which
 * instantiateClass returns null. getNextAudioStream rotates through the list, and the option
 * methods merge what each plugin that provides local options reports.
 */
package com.valrotia.david.tivo.multitasker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MultiAudio implements Audio, LocalOptionProvider {
	
	List classList = new ArrayList();
	int index = 0;
	
	public void init (MultiTaskerApplication app) {
		String audioClasses = app.getOption("Audio.class");
		String[] classes = audioClasses.split(",");
		for (int i = 0 ; i < classes.length ; i ++) {
			String className = classes[i].trim();
			Audio audio = instantiateAudio(className, app);
			if (audio != null) {
			    classList.add(audio);
			    audio.init(app);
			}
		}
		
	}

	/**
	 * The index moves on even when the plugin returns null; with three plugins the calls go 0, 1,
	 * 2, 0. With no plugins loaded, get(0) throws IndexOutOfBoundsException.
	 */
	public String getNextAudioStream() {
		String nextContent = ((Audio)classList.get(index)).getNextAudioStream();
		index++;
		index %= classList.size();
		return nextContent;
	}
	
	private Audio instantiateAudio(String className, MultiTaskerApplication app) {
		return (Audio)app.instantiateClass(className);
	}

	/**
	 * Names are concatenated in class order, so a name reported by two plugins appears twice.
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
	 * Later plugins win when two report the same key; entry order follows the class list.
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
	 * The first non-null default in class order wins; null means no plugin knows the name.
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
