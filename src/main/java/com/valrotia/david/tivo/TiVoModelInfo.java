package com.valrotia.david.tivo;

import com.tivo.hme.sdk.IHmeProtocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TiVoModelInfo implements Cloneable {

	// TSN set only on instance clones
	private String _tsn;
	private long _tsn_i;
	
	
	private String _tsn_prefix;
	private int _tsn_prefix_i;
	private String _name;

	private SERIES _series;
	private int _tuners;
	private int _capacity;
	private boolean _hd;
	private boolean _dvd;
	private boolean _directv;
	private boolean _stream;
	private boolean _hme;
	private boolean _videoStream;
	private boolean _rpc;
	private boolean _mind;
	private TiVoRemoteInfo _defaultRemote;
	
	private static final String modelsFilename =
			"com/valrotia/david/tivo/TiVo Model Information - Sheet1.csv";

	private static final HashMap<Integer, TiVoModelInfo> models = new LinkedHashMap<Integer, TiVoModelInfo>();

	/**
	 * Gets (or looks up and caches) the model info for the indicated TSN number
	 * (or prefix).  You can supply the full hex number or a shorter prefix;
	 * only the first three hex digits select the model.<br><br>
	 * Supported info is Series / Name (and series value based booleans) and only
	 * if a full TSN is passed are the <code>get</code> methods for TSN valid.<br><br>
	 * TSNs beginning with "0x" are currently not supported.
	 * 
	 * @param tsn TSN number
	 * @return cached TSN model info instance
	 */
	synchronized public static TiVoModelInfo getInfo(String tsn) {
		
		// Once, load the cache at the first use
		if (models.size() == 0) {
			InputStream input = TiVoModelInfo.class.getClassLoader().getResourceAsStream(modelsFilename);
			if (input == null) {
				errorOut( modelsFilename + " file failed" );
				return null;
			}
			BufferedReader csv = new BufferedReader( new InputStreamReader( input ) );
			String line;
			try {
				for (line = csv.readLine(); line != null; line = csv.readLine()) {
					// skip blank, comment and empty rows
					if (line.trim().length() == 0 || line.startsWith("#") || line.startsWith(",,"))
						continue;
						
					String[] fields = line.split(",");
					if (fields.length == 1)
						continue;
					int pos = 0;
					try {
						String prefix = fields[pos++];
						if (prefix.startsWith("0x"))
							prefix = prefix.substring(2);
						// Only the first three hex digits identify the model; a prefix shorter
						// than three characters throws and the row is dropped by the outer catch.
						prefix = prefix.substring(0, 3);
						
						int ipfx = Integer.parseInt(prefix, 16);
						TiVoModelInfo model = new TiVoModelInfo(prefix, ipfx);
						
						// name
						String field = nextField(fields, pos);
						if (field != null)
							model._name = field;
						// A quoted field that held commas was split across several array cells, so
						// the column cursor skips one cell plus one per embedded comma, e.g. "a,b"
						// advances pos by 2.
						pos += 1 + commaCount(field);
						
						// unused column
						pos += 1 + commaCount(nextField(fields, pos));
						
						// series
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._series = SERIES.valueOf(field);
						} catch (Exception e) {
							errorOut( e );
						}
						// The cursor still advances when the value is bad or empty, so one faulty
						// cell never shifts the columns that follow.
						pos += 1 + commaCount(field);
						
						// hd
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._hd = Boolean.parseBoolean(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);
						
						// tuners
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._tuners = Integer.parseInt(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);

						// stream
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._stream = Boolean.parseBoolean(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);

						// capacity
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._capacity = Integer.parseInt(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);
						
						// default remote
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._defaultRemote = TiVoRemoteInfo.getRemote( field.trim() );
						} catch (Exception e) {}
						pos += 1 + commaCount(field);
						
						// Directv
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._directv = Boolean.parseBoolean(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);

						// Dvd
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._dvd = Boolean.parseBoolean(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);

						// Hme
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._hme = Boolean.parseBoolean(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);

						// RPC
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._rpc = Boolean.parseBoolean(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);

						// Mind
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._mind = Boolean.parseBoolean(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);
						
						// video stream
						field = nextField(fields, pos);
						try {
							if (field != null)
								model._videoStream = Boolean.parseBoolean(field);
						} catch (Exception e) {}
						pos += 1 + commaCount(field);
						
						// Rows sharing a prefix overwrite earlier ones; the last row in the file
						// wins, while the iteration order keeps the first insertion position.
						models.put(model._tsn_prefix_i, model);
						
					} catch(Exception e) {
					};					

				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			};
		}
		
		// For the real calls, find and return the model + set its TSN
		try {
			// The same three-digit rule as the load: "748" and "7480001234" both select key 0x748;
			// fewer than three characters or non-hex digits return null.
			int itsn = Integer.parseInt( tsn.substring( 0, 3 ), 16 );
			TiVoModelInfo model = models.get( itsn );
			if (model == null) {
				return null;
			}
			// A fresh stamped copy is returned each call, so callers never mutate the cached base
			// entry's TSN fields.
			return model.instance( tsn );
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Empty until getInfo has run once, since the cache is filled lazily there and not here.
	 */
	public static Collection<TiVoModelInfo> getModels() {
		return models.values();
	}
	
	private static void errorOut(Object msg) {
		System.err.println( msg );
	}
	
	public String toString() {
		return this._tsn + ":" + this._series + ":" + this._name;
	}

	private static String nextField(String[] fields, int pos) {
		String ret = null;
		if (fields.length > pos && fields[pos].length() > 0) {
			ret = fields[pos];

			// could be a " encapsulated field containing commas
			if (ret.startsWith("\"")) {
				// Keeps joining cells until the text ends in an odd run of quotes: a trailing ""
				// is an escaped quote, not the closing one, while """ is an escaped quote plus the
				// close.
				while(!ret.endsWith("\"\"\"") && (ret.endsWith("\"\"") || !ret.endsWith("\"")) && fields.length > pos+1) {
					ret += "," + fields[++pos];
				}
				// Strips the outer quotes and unescapes doubled quotes, so "say ""hi""" becomes
				// say "hi".
				ret = ret.substring(1, ret.length()-1).replace("\"\"", "\"");
			}
		}
		return ret;
		
	}
	
	private static int commaCount(String field) {
		if (field == null)
			return 0;
		int cnt = 0;
		for (int idx = field.indexOf(','); idx >= 0; idx = field.indexOf(',', idx+1) )
			cnt++;
		return cnt;
	}
	
	public static void main(String[] args) {
		TiVoModelInfo tivo = TiVoModelInfo.getInfo("748");
		
		System.out.println( "------------" );
		if (tivo != null) {
			System.out.println( tivo );
			TiVoRemoteInfo remote = tivo.getDefaultRemote();
			if (remote != null) {
				System.out.println( remote.getKeyName( IHmeProtocol.KEY_ADVANCE ) );
				System.out.println( remote.getKeyIcon( IHmeProtocol.KEY_ADVANCE ) );
				System.out.println( remote.getKeyName( IHmeProtocol.KEY_ENTER ) );
				System.out.println( remote.getKeyIcon( IHmeProtocol.KEY_ENTER ) );
				System.out.println( remote.getKeyName( IHmeProtocol.KEY_WINDOW ) );
				System.out.println( remote.getKeyIcon( IHmeProtocol.KEY_WINDOW ) );
			}
		}
		
	}
	
	/**
	 * Turns this "base" (cached) TiVoModelInfo instance into a specific instance,
	 * stamped with the given TSN, to help prevent accidental storage and usage of
	 * bogus TSN numbers by forcing a lookup each time.
	 * 
	 * @param tsn TSN to stamp on the copy
	 * @return the stamped copy, or <code>null</code> if cloning fails
	 */
	private TiVoModelInfo instance(String tsn) {
		TiVoModelInfo inst;
		try {
			inst = (TiVoModelInfo) this.clone();
		} catch (CloneNotSupportedException e) {
			errorOut( e );
			return null;
		}
		inst._tsn = tsn;
		try {
			// A TSN that is not pure hex leaves _tsn_i at 0 while _tsn keeps the text.
			inst._tsn_i = Long.parseLong(tsn,16);
		} catch (Exception e) {}
		return inst;
	}
	
	private TiVoModelInfo(String prefix, int ipfx) {
		this._tsn_prefix = prefix;
		this._tsn_prefix_i = ipfx;
	}

	/**
	 * Gets the TSN number as supplied on instance creation (getInfo(...)).
	 * If found from a prefix only, this will be that prefix.
	 * @return hex TSN
	 */
	public String getTSN() {
		return _tsn;
	}

	public String getTSNPrefix() {
		return _tsn_prefix;
	}

	public SERIES getSeries() {
		return _series;
	}

	public int getSeriesNum() {
		// Throws NullPointerException when the series column was empty or invalid, since switching
		// on a null enum fails.
		switch(_series) {
		case SERIES_1:
			return 1;
		case SERIES_2:
			return 2;
		case SERIES_3:
		case SERIES_3_TIVO_HD:
			return 3;
		case SERIES_4_PREMIERE:
		case SERIES_4_STREAM:
		case SERIES_4_ONO:
		case SERIES_4_XG1:
		case SERIES_4_VM:
			return 4;
		case SERIES_5_MINI:
		case SERIES_5_ROAMIO:
			return 5;
		default:
			return -1;
		}
	}
	
	public String getSeriesName() {
		return getSeriesName(_series);
	}
	
	public static String getSeriesName(SERIES series) {
		switch(series) {
		case SERIES_1:
			return "Series 1";
		case SERIES_2:
			return "Series 2";
		case SERIES_3:
		case SERIES_3_TIVO_HD:
			return "TiVo HD";
		case SERIES_4_PREMIERE:
		case SERIES_4_XG1:
		case SERIES_4_ONO:
			return "Premiere";
		case SERIES_4_STREAM:
			return "TiVo Stream";
		case SERIES_4_VM:
			return "Virgin Media";
		case SERIES_5_ROAMIO:
			return "Roamio";
		case SERIES_5_MINI:
			return "TiVo Mini";
		default:
			return null;
		}
	}
	public String getName() {
		return _name;
	}

	public boolean isDirectv() {
		return _directv;
	}
	
	public boolean isDvd() {
		return _dvd;
	}
	
	public boolean isHd() {
		return _hd;
	}

	public boolean isHme() {
		return _hme;
	}
	
	public boolean isMind() {
		return _mind;
	}
	
	public boolean isRpc() {
		return _rpc;
	}

	public boolean isStream() {
		return _stream;
	}

	public boolean isVideoStream() {
		return _videoStream;
	}

	public int getCapacity() {
		return _capacity;
	}
	
	public int getTuners() {
		return _tuners;
	}

	public TiVoRemoteInfo getDefaultRemote() {
		return _defaultRemote;
	}

	public String getRemoteKeyName(int keyCode) {
		TiVoRemoteInfo remoteInfo = getDefaultRemote();
		
		if (remoteInfo == null)
			remoteInfo = TiVoRemoteInfo.getDefaultRemote();
		if (remoteInfo == null)
			return null;
		return remoteInfo.getKeyName(keyCode);
	}

	public String getRemoteKeyIcon(int keyCode) {
		TiVoRemoteInfo remoteInfo = getDefaultRemote();
		
		if (remoteInfo == null)
			remoteInfo = TiVoRemoteInfo.getDefaultRemote();
		if (remoteInfo == null)
			return null;
		return remoteInfo.getKeyIcon(keyCode);
	}

	/**
	 * Convenience routine to guess whether video backgrounds are suitable;
	 * true for models before Series 4.
	 */
	public boolean isVideoBackgrounds() {
		// An unknown series maps to -1 and so counts as suitable.
		if (this.getSeriesNum() < 4)
			return true;
		return false;
	}
	public enum SERIES {
		SERIES_1, SERIES_2, SERIES_3, SERIES_3_TIVO_HD, SERIES_4_PREMIERE, SERIES_4_STREAM, SERIES_4_VM, SERIES_4_XG1, SERIES_4_ONO, SERIES_5_MINI, SERIES_5_ROAMIO
	}
}
