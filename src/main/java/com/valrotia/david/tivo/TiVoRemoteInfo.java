/*
 * Loads remote-control descriptions from a CSV resource on the first lookup, caches them by id in
 * file order, and answers display names and icons for HME key codes. A header row starting with
 * "#" maps each KEY_ column to a key code, found by reflection on IHmeProtocol and
 * V49IHmeProtocol. Each data row after it becomes one remote, which may first copy the flags and
 * keys of an earlier row named in column 8. fixCSVFields, nextField and commaCount rejoin quoted
 * cells that the comma split broke apart. getDefaultRemote and getRemotes go through getRemote, so
 * they also trigger loading.
 */
package com.valrotia.david.tivo;

import com.tivo.hme.sdk.IHmeProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TiVoRemoteInfo {

	private HashMap<Integer, String> _keyNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> _keyIcons = new HashMap<Integer, String>();

	private String _id;
	private String _name;
	private String _derivation;

	private boolean _ir;
	private boolean _rf;
	private boolean _keyboard;
	private boolean _learning;
	private boolean _dvrSwitch;
	private boolean _glow;
	
	private URL _image;

	private static final String remotesFilename =
			"com/valrotia/david/tivo/TiVo Remote Information - Sheet1.csv";

	private static final HashMap<String, TiVoRemoteInfo> remotes = new LinkedHashMap<String, TiVoRemoteInfo>();

	/**
	 * Starts from the base remote's key names, icons and flags and records the base id as the
	 * derivation; id, name and image stay unset. A null base gives an empty remote.
	 */
	protected TiVoRemoteInfo(TiVoRemoteInfo base) {
		this();
		if (base == null)
			return ;

		_derivation = base._id;
		_keyNames.putAll(base._keyNames);
		_keyIcons.putAll(base._keyIcons);

		_ir = base._ir;
		_rf = base._rf;
		_keyboard = base._keyboard;
		_learning = base._learning;
		_dvrSwitch = base._dvrSwitch;
		_glow = base._glow;
	}
	
	private TiVoRemoteInfo() {
	}
	
	/**
	 * Loading happens only while the cache is empty, so a file with no usable rows is reread on
	 * every call. Returns null if the resource is missing, on an IOException, or for an unknown
	 * id.
	 */
	synchronized public static TiVoRemoteInfo getRemote(String id) {
		
		// Once, load the cache at the first use
		if (remotes.size() == 0) {
			InputStream input = TiVoRemoteInfo.class.getClassLoader().getResourceAsStream(remotesFilename);
			if (input == null) {
				errorOut( remotesFilename + " file failed" );
				return null;
			}
			BufferedReader csv = new BufferedReader( new InputStreamReader( input ) );
			String line;
			try {
				HashMap<Integer, Integer> keyCodes = new HashMap<Integer, Integer>();
				// Stays -1 until a header row is read; a data row met before that indexes
				// fields[-1], throws, and is dropped by the catch below.
				int firstKeyColumn = -1;
				for (line = csv.readLine(); line != null; line = csv.readLine()) {
					if (line.trim().length() == 0 || line.startsWith(",,"))
						continue;
						
					// Rejoining quoted cells keeps column indexes aligned with the header even
					// when a cell contains commas.
					String fields[] = fixCSVFields(line.split(","));
					// header row maps KEY_ columns to key codes
					if (line.startsWith("#")) {
						for (int fld=0; fld < fields.length; fld++) {
							if (fields[fld].startsWith("KEY_")) {
								if (firstKeyColumn < 0)
									firstKeyColumn = fld;
								keyCodes.put(fld, getKeyCode(fields[fld]));
							}
						}
						continue;
					}
					
					if (fields.length < 8) {
						continue;
					}
					
					try {
						TiVoRemoteInfo base = null;
						// This read sits outside the per-column try blocks, so a row with no
						// column 8 throws and is dropped. The base must be a row loaded earlier,
						// because the lookup only sees remotes already cached. An empty cell gives
						// null, so there is no base.
						String dRemote = fields[8];
						if (dRemote != null)
							base = remotes.get(dRemote);

						TiVoRemoteInfo remote = new TiVoRemoteInfo(base);

						// Trimmed because the id is the cache key that callers pass to getRemote.
						if (fields[0] != null)
							remote._id = fields[0].trim();
						if (fields[1] != null)
							remote._name = fields[1];
						
						try {
							if (fields[2] != null)
								remote._ir = Boolean.parseBoolean(fields[2]);
						} catch (Exception e) {}
						try {
							if (fields[3] != null)
								remote._rf = Boolean.parseBoolean(fields[3]);
						} catch (Exception e) {}
						try {
							if (fields[4] != null)
								remote._keyboard = Boolean.parseBoolean(fields[4]);
						} catch (Exception e) {}
						try {
							if (fields[5] != null)
								remote._learning = Boolean.parseBoolean(fields[5]);
						} catch (Exception e) {}
						try {
							if (fields[6] != null)
								remote._dvrSwitch = Boolean.parseBoolean(fields[6]);
						} catch (Exception e) {}
						try {
							if (fields[7] != null)
								remote._glow = Boolean.parseBoolean(fields[7]);
						} catch (Exception e) {}
						try {
							if (fields[9] != null)
								remote._image = new URL(fields[9]);
						} catch (Exception e) {}
					
						// key cells are "name|icon"
						for (int idx = firstKeyColumn; idx < fields.length; idx++) {
							Integer keyCode = keyCodes.get(idx);
							
							String name = null;
							String icon = null;
							if (fields[idx] != null) {
								name = fields[idx];
								// For example "Play|play.png" gives name "Play" and icon
								// "play.png", "|x.png" gives an empty name and icon "x.png", and a
								// cell with no bar is all name. An empty cell is null, so any
								// value inherited from the base is kept.
								int bar = name.indexOf('|');
								if (bar > -1) {
									icon = name.substring(bar+1);
									if (bar == 0)
										name = "";
									else
										name = name.substring(0,bar);
								}
							}
							// Every column from firstKeyColumn to the row's end needs a header key
							// code; -1 means getKeyCode found no field with that name, so the
							// column is ignored.
							if (keyCode == -1)
								continue;
							if (name != null)
								remote.setKeyName(keyCode, name.trim());
							if (icon != null)
								remote.setKeyIcon(keyCode, icon.trim());
						}
					
						// A repeated id replaces the earlier entry, and later rows that derive
						// from it copy the replacement.
						remotes.put(remote._id, remote);
						
					} catch(Exception e) {
					}

				}
			} catch (IOException e) {
				errorOut(e);
				return null;
			}
		}
		try {
			return remotes.get(id);
		} catch (Exception e) {
			return null;
		}
	}
	
	protected static void errorOut(Object msg) {
		System.err.println( msg );
	}
	
	public String toString() {
		return this._id + ":" + this._name;
	}

	
	/**
	 * Example: a,"b,c",d splits into four pieces, a / "b / c" / d, which come back as three
	 * fields: a / b,c / d. Empty pieces become null.
	 */
	private static String[] fixCSVFields(String fields[]) {
		// double quoted fields with commas!
		String[] ret = new String[fields.length];
		int retpos = 0;
		
		String field;
		// The step skips the pieces that nextField joined, because each comma in the rejoined
		// field stands for one extra piece.
		for (int pos = 0; pos < fields.length; pos += 1 + commaCount(field)) {
			field = nextField(fields, pos);
			ret[retpos++] = field;
		}
		return Arrays.copyOf(ret, retpos);
	}

	protected static String nextField(String[] fields, int pos) {
		String ret = null;
		if (fields.length > pos && fields[pos].length() > 0) {
			ret = fields[pos];

			// could be a " encapsulated field containing commas
			if (ret.startsWith("\"")) {
				// Appending goes on until the text ends in a lone closing quote. A trailing "" is
				// an escaped quote, while """ is an escaped quote followed by the closing one.
				// Afterwards the outer quotes are removed and each "" becomes ".
				while(!ret.endsWith("\"\"\"") && (ret.endsWith("\"\"") || !ret.endsWith("\"")) && fields.length > pos+1) {
					ret += "," + fields[++pos];
				}
				ret = ret.substring(1, ret.length()-1).replace("\"\"", "\"");
			}
		}
		return ret;
		
	}
	
	protected static int commaCount(String field) {
		if (field == null)
			return 0;
		int cnt = 0;
		for (int idx = field.indexOf(','); idx >= 0; idx = field.indexOf(',', idx+1) )
			cnt++;
		return cnt;
	}
	
	public static void main(String[] args) {
		TiVoRemoteInfo remote = TiVoRemoteInfo.getRemote("BASE");
		
		System.out.println( "------------" );
		if (remote != null) {
			System.out.println( remote.getKeyName( IHmeProtocol.KEY_ADVANCE ) );
			System.out.println( remote.getKeyIcon( IHmeProtocol.KEY_ADVANCE ) );
			System.out.println( remote.getKeyName( IHmeProtocol.KEY_ENTER ) );
			System.out.println( remote.getKeyIcon( IHmeProtocol.KEY_ENTER ) );
			System.out.println( remote.getKeyName( IHmeProtocol.KEY_WINDOW ) );
			System.out.println( remote.getKeyIcon( IHmeProtocol.KEY_WINDOW ) );
		}
		TiVoRemoteInfo remote2 = TiVoRemoteInfo.getRemote("PREMIERE_REMOTE");
		
		System.out.println( "------------" );
		if (remote2 != null) {
			System.out.println( remote2.getKeyName( IHmeProtocol.KEY_ADVANCE ) );
			System.out.println( remote2.getKeyIcon( IHmeProtocol.KEY_ADVANCE ) );
			System.out.println( remote2.getKeyName( IHmeProtocol.KEY_ENTER ) );
			System.out.println( remote2.getKeyIcon( IHmeProtocol.KEY_ENTER ) );
			System.out.println( remote2.getKeyName( IHmeProtocol.KEY_WINDOW ) );
			System.out.println( remote2.getKeyIcon( IHmeProtocol.KEY_WINDOW ) );
		}
		
	}
	
	protected void setKeyName(int keyCode, String name) {
		_keyNames.put(keyCode, name);
	}
	protected void setKeyIcon(int keyCode, String icon) {
		_keyIcons.put(keyCode, icon);
	}
	
	public String getKeyName(int keyCode) {
		// Codes 65568 to 65662 are keyboard characters; subtracting 65536 gives the character,
		// e.g. 65601 gives 'A' (65).
		if (_keyboard && keyCode >= V49IHmeProtocol.KEY_OPT_ASCII_START && keyCode <= V49IHmeProtocol.KEY_OPT_ASCII_END)
			return String.valueOf((char) (keyCode - V49IHmeProtocol.KEY_OPT_ASCII_OFFSET));
		// Codes outside the keyboard range, and every code when the remote has no keyboard, come
		// only from the CSV names.
		return _keyNames.get(keyCode);
	}

	public String getKeyIcon(int keyCode) {
		return _keyIcons.get(keyCode);
	}
	
	public boolean isKeyPresent(int keyCode) {
		// Keyboard character codes count as present exactly when the remote has a keyboard. Any
		// other code counts as present if it has either a name or an icon.
		if (keyCode >= V49IHmeProtocol.KEY_OPT_ASCII_START && keyCode <= V49IHmeProtocol.KEY_OPT_ASCII_END)
			return _keyboard;
		return this.getKeyName( keyCode ) != null || this.getKeyIcon( keyCode ) != null;
	}
	
	public boolean isIR() { return _ir; }
	
	public boolean isRF() { return _rf; }
	
	public boolean hasKeyboard() { return _keyboard; }
	
	public boolean isLearning() { return _learning; }
	
	public boolean isBacklit() { return _glow; }
	
	public URL getImage() { return _image; }
	
	/**
	 * Falls back to the id when the row gave no name.
	 */
	public String getName() { return _name == null ? _id : _name;}
	
	public String getID() { return _id; }
	
	public static int getKeyCode(String keyName) {
		
		// IHmeProtocol is searched first, so its field wins if both classes declare the same name.
		// Only public static fields with exactly the given name match.
		Class<?>[] toCheck = {IHmeProtocol.class, V49IHmeProtocol.class};
		
		for (Class<?> _class : toCheck) {
			for (Field field : _class.getFields()) {
				try {
					if (!Modifier.isStatic(field.getModifiers()) || !field.getName().equals(keyName))
						continue;
					return field.getInt(null);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			
		return -1;
	}
	
	public static TiVoRemoteInfo getDefaultRemote() {
		 // Falls back to the last remote in file order, since the map keeps insertion order.
		 // Returns null when nothing loaded.
		 TiVoRemoteInfo remote = TiVoRemoteInfo.getRemote("PREMIERE_REMOTE");
		 if (remote == null && remotes.size() > 0) {
			 Object[] keys = remotes.keySet().toArray();
			 Object last = keys[keys.length-1];
			 remote = remotes.get(last);
		 }
		return remote;
	}
	
	public static Collection<TiVoRemoteInfo> getRemotes() {
		// Make sure the cache is loaded before listing
		TiVoRemoteInfo.getRemote("BASE");
		// Returns a new list without the BASE entry, so changes to it do not touch the cache.
		ArrayList <TiVoRemoteInfo> remotes_list = new ArrayList<TiVoRemoteInfo>( remotes.values() );
		remotes_list.remove( remotes.get("BASE") );
		return remotes_list;
	}
}
