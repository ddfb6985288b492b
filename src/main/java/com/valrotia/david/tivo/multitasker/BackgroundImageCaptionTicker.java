package com.valrotia.david.tivo.multitasker;

import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.StreamResource;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Scroll captions of current background images.
 * based on identifying the file under /Local/...
 */

public class BackgroundImageCaptionTicker implements TickerTape {
	
	private MultiTaskerApplication app;
	
	@Override
	public TickerTapeSegment getNextContent() {
		Resource currentImage = app.getCurrentImage();
		
		// With no image, or an image that is not a stream, no caption is given. There is no time
		// limit, so every call on a stream image returns a caption.
		if(currentImage==null) return null;

		if(currentImage instanceof StreamResource){
			//TODO: combine this code with other call to this same logic...
			
			String currentImageUri = ((StreamResource) currentImage).getURI();
			
			//strip off anything that will likely get redirected
			
			String path = "";
			try {
				URL currentImageURL = new URL(currentImageUri);
				path = currentImageURL.getPath();
			} catch (MalformedURLException e1) {
				// leave path as long as it is long enough for the below logic.
			}
			
			if(path.length()>1){
				// Drops the first path segment before the unmapped lookup, e.g.
				// "/app/localimage/a.jpg" becomes "localimage/a.jpg".
				int endApp = path.indexOf("/",1);
				if(endApp>-1){
					path = path.substring(endApp+1);
				}
				String newPath = ((MultiTaskerApplicationFactory)app.getFactory()).getUnmappedUri(path);
				if(!newPath.equals(path)){
					//using currentImageUri instead of path because currentImageUri is longer and needed for matching below
					currentImageUri = currentImageUri.substring(0,currentImageUri.indexOf(path)) + newPath;
				}
			}
			
			//URLDecode
			try {
				// Decoding comes after the unmapping, so the path match above still sees the
				// encoded form.
				currentImageUri = URLDecoder.decode(currentImageUri,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				//migrating from unencoded URLs should work they just might not look pretty (or might have other problems)
			}
						
			String image = null;
			
			if(app.getBackgroundView().isPaused()){
				try {
					//could be made more efficient...
					image = new URL(app.getContext().getBaseURI(), "com/valrotia/david/tivo/TiVoHdRemote/pause_button.png").toString();
				} catch (MalformedURLException e) {
					// ignore this
					image = null;
				} 
			}
			
			String group = "Pictured:";
			// Both /local/ and /localimage/ paths count as local files.
			if(currentImageUri.indexOf("/local/")>-1 || currentImageUri.indexOf("/localimage/")>-1){
				//JPEG (camera image) File Here
				int lastSlash = currentImageUri.lastIndexOf("/");
				String content = currentImageUri.substring(lastSlash+1);
				content = cleanContent(content);
				
				//need two step here because we are path of currentImage is longer, but we need part of the path
				int preGroupSlash = currentImageUri.lastIndexOf("/", lastSlash-1);
				// The group is only the folder directly above the file, e.g.
				// ".../localimage/Trip/img01.jpg" gives "(Trip)".
				group =	group + " (" + currentImageUri.substring(preGroupSlash+1,lastSlash) + ")";
				return new TickerTapeSegmentDefault(group,content,image,false);
			}else{			
				//Anything Else (remote JPEG File Here)
				int lastSlash = currentImageUri.lastIndexOf("/");
				String content = currentImageUri.substring(lastSlash+1);
				content = cleanContent(content);
				
				// For remote images the group is the host part between "//" and the next "/" (or the end).
				int afterProtocol = currentImageUri.indexOf("//")+2;
				int endHost = currentImageUri.indexOf("/",afterProtocol);
				if(endHost<0) endHost = currentImageUri.length();
				
				group =	group + " (" + currentImageUri.substring(afterProtocol, endHost) + ")";
				return new TickerTapeSegmentDefault(group,content,image,false);
			}
			
		}
		return null;	
	}

	private String cleanContent(String content) {
		// strip file extension from end of the content if seen
		if (content.matches(".*\\.\\w\\w\\w$")) {
			// Only three-letter extensions are removed: "photo.jpg" becomes "photo", but
			// "photo.jpeg" stays. Unlike the audio caption, leading digits are kept.
			content = content.substring(0, content.length() - 4);
		}
		return content;
		
	}

	@Override
	public void init(MultiTaskerApplication app) {
		this.app = app;
		
	}
}
