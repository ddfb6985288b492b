package com.valrotia.david.tivo.multitasker;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;

/**
 * Scroll captions of the current audio stream.
 * based on identifying the file under /local/...
 */

public class AudioCaptionTicker implements TickerTape {
	
	/**
	 * Captions are produced only after init has set this.
	 */
	private MultiTaskerApplication app;
	
	@Override
	public TickerTapeSegment getNextContent() {
		String currentAudio = app.getCurrentAudioStream();
		
		if(currentAudio == null){
			// Forgetting the stream means that, when audio returns, even the same stream is
			// treated as new and captioned at once.
			lastAudio = null;
			return null;
		}
		
		// A new stream is captioned at once. The same stream is then held back until 30 seconds
		// after it started, and after that it is captioned on every call, because lastAudioTime
		// only changes when the stream changes.
		if(lastAudio!=null && currentAudio.equals(lastAudio)){
			long currentTime = new Date().getTime();
			
			if(currentTime - lastAudioTime < 30000){
				return null;
			}
		}else{
			lastAudio = currentAudio;
			lastAudioTime = new Date().getTime();
		}
	
		String path = "";
		try {
			URL currentAudioURL = new URL(currentAudio);
			path = currentAudioURL.getPath();
		} catch (MalformedURLException e1) {
			// leave path as long as it is long enough for the below logic.
		}
		
		if(path.length()>1){
			// Drops the first path segment before the unmapped lookup, e.g. "/app/local/a.mp3"
			// becomes "local/a.mp3".
			int endApp = path.indexOf("/",1);
			if(endApp>-1){
				path = path.substring(endApp+1);
			}
			String newPath = ((MultiTaskerApplicationFactory)app.getFactory()).getUnmappedUri(path);
			if(!newPath.equals(path)){
				//using currentAudio instead of path because currentAudio is longer and needed for matching below
				currentAudio = currentAudio.substring(0,currentAudio.indexOf(path)) + newPath;
			}
		}
		
		//URLDecode
		try {
			// Decoding comes after the unmapping, so the path match above still sees the encoded
			// form.
			currentAudio = URLDecoder.decode(currentAudio,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			//migrating from unencoded URLs should work they just might not look pretty (or might have other problems)
		}		
		
		String image = null;		
		if(app.getAudioView().isPaused()){
			try {
				image = new URL(app.getContext().getBaseURI(), "com/valrotia/david/tivo/TiVoHdRemote/pause_button.png").toString();
			} catch (MalformedURLException e) {
				// ignore this
				image = null;
			} 
		}

		String group = "Playing:";
		
		if(currentAudio.indexOf("/local/")>-1){
			//MUSIC File Here
			int lastSlash = currentAudio.lastIndexOf("/");
			String content = currentAudio.substring(lastSlash+1);
			content = cleanContent(content);
			// Short names get a leading space and are padded to 20 characters, e.g. "Song" becomes
			// 21 characters.
			if(content.length()<20){
				String spaces20 = "                    ";
				String pad = spaces20.substring(content.length());
				content = " "+ content + pad;
			}
						
			//need two step here because we are path of currentImage is longer, but we need part of the path
			int lastSlash2 = currentAudio.lastIndexOf("/", lastSlash-1);
			// The group is the two folders above the file, e.g. ".../local/Artist/Album/01
			// Song.mp3" gives "(Artist/Album)". With fewer slashes it falls back to fewer folders.
			if(lastSlash2<0) lastSlash2 = lastSlash;
			int preGroupSlash = currentAudio.lastIndexOf("/", lastSlash2-1);
			if(preGroupSlash<0) preGroupSlash = lastSlash2;
			
			group =	group + " (" + currentAudio.substring(preGroupSlash+1,lastSlash) + ")";
			return new TickerTapeSegmentDefault(group,content,image,false);
		}else{			
			//Anything Else (remote File Here)
			int lastSlash = currentAudio.lastIndexOf("/");
			String content = currentAudio.substring(lastSlash+1);
			content = cleanContent(content);
			
			// For remote streams the group is the host part between "//" and the next "/" (or the end).
			int afterProtocol = currentAudio.indexOf("//")+2;
			int endHost = currentAudio.indexOf("/",afterProtocol);
			if(endHost<0) endHost = currentAudio.length();
			
			group =	group + " (" + currentAudio.substring(afterProtocol, endHost) + ")";
			return new TickerTapeSegmentDefault(group,content,image,false);
		}

	}

	private long lastAudioTime;

	private String lastAudio = null;

	private String cleanContent(String content) {
		// strip file extension from end of the content if seen
		if (content.matches(".*\\.\\w\\w\\w$")) {
			// Only three-letter extensions are removed: "01 Song.mp3" becomes "01 Song", but
			// ".flac" stays.
			content = content.substring(0, content.length() - 4);
		}
		
		// strip first 3 chars of the file if they look like <digit><digit><space>
		if (content.matches("^\\d\\d\\s.*")) {
			// A leading track number is removed: "01 Song" becomes "Song".
			content = content.substring(3);
		}
		
		return content;
		
	}

	@Override
	public void init(MultiTaskerApplication app) {
		this.app = app;
		
	}
}
