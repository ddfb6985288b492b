/*
 * Asks a back-end TCP service to switch to a channel number, then returns the HTTP address the
 * stream plays from. change sends the request and waits for one reply line before the URL is
 * built. Connection and I/O failures are printed and swallowed, so the URL is still returned.
 */
package com.valrotia.david.tivo.multitasker.plugins;

import com.valrotia.david.tivo.multitasker.Audio;
import com.valrotia.david.tivo.multitasker.MultiTaskerApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class XMPortalAudio implements Audio {
	private String playlist_url = "/listen.m3u";
	private String play_host = "192.168.1.3";
	private String play_port = "46666";
	private String back_end = "localhost";
	
	@Override
	public void init(MultiTaskerApplication app) {
		
	}
	
	@Override
	public String getNextAudioStream() {
		// The switch request runs first, so the back end has answered, or failed, before the
		// caller gets the URL.
		change(getNextNum());
		return getPlaylistContent();
	}
	
	private void change(String num) {
	    String host = back_end;
	    final int port = 48489;
	    String send_string = null;
	    Socket remote = null;

	    try {
			remote = new Socket(host, port);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
	    
	    if (!remote.isConnected()) {
	    	System.err.println("didn't connect socket!");
	    	return;
	    }
	    // The request is SET:, the number and a newline; with getNextNum that is SET:1.
	    send_string = "SET:"+num+"\n";
	    	    
	    try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(remote.getOutputStream()));
			out.write(send_string);
			out.flush();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(remote.getInputStream()));
			// This blocks until one reply line arrives, so the socket is closed only after the
			// back end responds.
			in.readLine();//just read, for now
			
			getData();
			remote.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void getData() {
		// no data is loaded from the back end
	}

	private String getPlaylistContent() {
		// The URL ends in the port and a slash, for example :46666/.
		return "http://"+play_host+":"+play_port+"/";
	}
	
	private String getNextNum() {
		//TODO real feed
		return "1";
	}
}
