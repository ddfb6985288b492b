/*
 * Serves local .jpg, .png, .gif and .jpeg files as background images and as a brand view. The
 * first init scans the configured folder under the application's local root into a static list.
 * getNextImage turns the current path into an encoded "localimage/" URL under the base URI and
 * returns its short mapping. getUpdatedBrand reuses one view sized to its parent and swaps in a
 * new image on every call.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.BackgroundImage;
import com.valrotia.david.tivo.multitasker.Brand;
import com.valrotia.david.tivo.multitasker.LocalOptionProvider;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplicationFactory;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalStreamedBackgroundImage implements BackgroundImage,Brand, LocalOptionProvider
{

	private static final int MAX_LIST_SIZE = 1024;
	private MultiTaskerApplication app;
	/**
	 * Static and filled only while empty, so every instance shares the first scan's result.
	 */
	private static List list = new ArrayList();
	private int index = 0;
	public static final String OPTION_LOCAL_IMAGE_FOLDER = "localImageFolder";

	private boolean shuffle()
	{
		return app.getBooleanOption("BackgroundImage.random", Boolean.TRUE).booleanValue();
	}

	private int getShuffleIndex()
	{
		double rand = Math.random();
		return (int) Math.floor(rand * list.size());
	}

	/**
	 * Synchronized because index is read and advanced here, and both the background and brand
	 * roles call it.
	 */
	public synchronized String getNextImage()
	{
		if (list.size() == 0)
			return null;
		// Returns the current path and then advances, in order with wrap-around or by a random
		// jump.
		String nextUrl = (String) list.get(index);
		if (shuffle()) {
			index = getShuffleIndex();
		} else {
			index++;
			if (index >= list.size())
				index = 0;
		}
		try
		{
			String imageUrl = app.getContext().getBaseURI().toString() + "localimage/"
					+ java.net.URLEncoder.encode(nextUrl, "UTF-8");
			imageUrl = ((MultiTaskerApplicationFactory) app.getFactory()).getShortMappedUri(imageUrl);
			return imageUrl;
		}
		catch (UnsupportedEncodingException e) // can't happen
		{
		}
		return null;
	}

	public void init(MultiTaskerApplication app_)
	{
		this.app = app_;
		if (list.size() == 0)
		{
			this.find(this.getImageFolder());
		}
		if (shuffle())
		{
			index = getShuffleIndex();
		}
	}

	private String getImageFolder()
	{
		// No fallback value is passed here, unlike the default listed in getLocalOptionDefault.
		return app.getOption(OPTION_LOCAL_IMAGE_FOLDER);
	}

	/**
	 * Depth-first over sorted names, matching image extensions case-insensitively and stopping at
	 * MAX_LIST_SIZE paths.
	 */
	void find(String path)
	{
		if (list.size() > MAX_LIST_SIZE)
			return;
		java.io.File file = new java.io.File(app.getLocalRoot(), path);
		if (file.isDirectory())
		{
			if (path.length() > 0 && !path.endsWith("/"))
			{
				path = path + "/";
			}
			String[] list = file.list();
			if (list == null)
				return;
			java.util.Arrays.sort(list);
			for (int i = 0; i < list.length && this.list.size() < MAX_LIST_SIZE; ++i)
			{
				find(path + list[i]);
			}
		}
		else if ((path.toLowerCase().endsWith(".jpg")) || (path.toLowerCase().endsWith(".png")) || (path.toLowerCase().endsWith(".gif")) || (path.toLowerCase().endsWith(".jpeg")))
		{
			list.add(path);
		}
	}

	public Collection getLocalOptionNames()
	{
		return this.getLocalOptionPreferences().keySet();
	}

	private LinkedHashMap prefs = null;

	public Map getLocalOptionPreferences()
	{
		if (prefs == null)
		{
			prefs = new LinkedHashMap();
			prefs.put(OPTION_LOCAL_IMAGE_FOLDER, "Folder,File Folder containing Images");
		}
		return prefs;
	}

	public String getLocalOptionDefault(String key)
	{
		if (key.equals(this.OPTION_LOCAL_IMAGE_FOLDER))
			return "My Documents/My Pictures";
		return null;
	}

	private BView brand = null;

	public BView getUpdatedBrand(BView brandParent)
	{
		if (brand == null)
		{
			brand = new BView(brandParent, 0, 0, brandParent.getWidth(), brandParent.getHeight());
		}
		// The previous image is removed on every call, so each call shows a new image.
		if (brand.getResource() != null)
			brand.getResource().remove();
		Resource currentResource = app.createImageStream(getNextImage());
		// When no stream can be made, the view is left without a resource and null is returned
		// instead of the view.
		if (currentResource == null) return null;
		brand.setResource(currentResource, 16384);
		return brand;
	}

}
