package com.valrotia.david.tivo.net;

import com.apple.dnssd.BrowseListener;
import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds Tivo & Tivo Applications on local network
 */
public class TivoFinder {

	public static void main(String[] args) {
		try {
			// Waits for tivos (at least 7.25 s) and then for apps (at least 1.25 s), before
			// shutting the finder down.
			TivoFinder finder = TivoFinder.getInstance();
			finder._log.info("TIVOS " +finder.getTivos());
			finder._log.info("APPS " +finder.getApplications());
			finder.stopFinding();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	Logger _log = Logger.getLogger(this.getClass().getName());
	public final static String SERVICE_TYPE_TIVO_HME = "_tivo-hme._tcp";
	public final static String SERVICE_TYPE_TIVO_VIDEOS = "_tivo-videos._tcp";
	public final static String SERVICE_TYPE_TIVO_PHOTOS = "_tivo-photos._tcp";
	public final static String SERVICE_TYPE_TIVO_MUSIC = "_tivo-music._tcp";
	public final static String SERVICE_TYPE_TIVO_REMOTE = "_tivo-remote._tcp";
	
	/**
	 * a Tivo webserver machine 
	 */
	public static class TivoMachine extends HMEApplication
	{
		/**
		 * @return a URL for accessing the tivo webserver on the machine, using its protocol, port and path
		 */
		@Override
		public URL getURL() {
			try {
				return new URL(getProtocol(), getHostName(), getPort(), getPath());
			} catch (MalformedURLException e) {
				return null;
			}
		}
		public TivoMachine(String name,
				String hostname, int port, HashMap txtRecord) {
			super(name, hostname, port, txtRecord);
		}
		
		/**
		 * @return the tivo protocol
		 */
		public String getProtocol(){ return txtRecord.get("protocol");}
		
		/**
		 * @return the swVersion for the tivo
		 */
		public String getSwversion(){ return txtRecord.get("swversion");}
		
		/**
		 * @return the tivo platform
		 */
		public String getPlatform(){ return txtRecord.get("platform");}
		
		/**
		 * @return the TSN of the tivo
		 */
		public String getTSN(){ return txtRecord.get("TSN");}
		
		/**
		 * not available for tivo machines, use getSwversion instead
		 */
		@Override
		public String getVersion(){
			// Tivo machines publish "swversion" rather than "version", so this is refused instead
			// of returning null.
			throw new UnsupportedOperationException("'version' not available for tivo videos, only Swversion");
		}

	}
	/**
	 * An hme Application
	 *
	 */
	public static class HMEApplication
	{
		@Override
		public String toString() {
			return getName();
		}
		private final int port;
		protected final HashMap<String, String> txtRecord;
		private final String hostName;
		public URL getURL() {
			try {
				// Applications are always addressed over http, with the path taken from the TXT
				// "path" entry. A malformed result gives null.
				return new URL("http", getHostName(), getPort(), getPath());
			} catch (MalformedURLException e) {
				return null;
			}
		}
		/**
		 * The TXT map is kept as given, and all the getters read from it.
		 */
		public HMEApplication(String name, String hostname, int port, HashMap txtRecord) {
			this.name = name;
			this.hostName = hostname;
			this.port = port;
			this.txtRecord = txtRecord;
		}
		private final String name;
		
		/**
		 * @return the host name or ip depending on what is available
		 */
		public String getHostName() {
			return hostName;
		}
		public String getHostAddress() {
			String ip = null;
			try {
				ip = InetAddress.getByName(hostName).getHostAddress();
			} catch (UnknownHostException e) {
				// When the name cannot be resolved, a multicast name such as "den.local." falls
				// back to "den". Any other name is returned unchanged.
				if (hostName.endsWith(".local.")) ip = hostName.substring(0, hostName.length()-".local.".length());
				else ip = hostName;
			}
			return ip;
		}
		public String getName() {
			return name;
		}
		public int getPort() {
			return port;
		}
		public String getPath() {
			return txtRecord.get("path");
		}
		public String getVersion() {
			return txtRecord.get("version");
		}
	}

	List<TivoMachine> _tivos = Collections.synchronizedList(new ArrayList<com.valrotia.david.tivo.net.TivoFinder.TivoMachine>());
	boolean _tivosDone = true; //are we done searching for active tivos? (if not then we're in the process of resolving)
	int _tivosResolving = 0;
	
	List<HMEApplication> _apps = Collections.synchronizedList(new ArrayList<HMEApplication>());
	boolean _appsDone = true;
	int _appsResolving = 0;
	JmDNS _jmdns;
	String currentName, currentType, currentDomain; int currentFlags;
	private com.valrotia.david.tivo.net.TivoFinder.TivoResolveListener _tivoListener;
	private com.valrotia.david.tivo.net.TivoFinder.TivoAppResolveListener _appListener;
	private TivoFinder() throws IOException 
	{
		if(isBonjourInstalled())
		{
			findServices();
		}
	}
	private static TivoFinder _tivoFinder;
	
	/**
	 * get an instance
	 * @return the shared finder
	 * @throws IOException
	 */
	public static TivoFinder getInstance() throws IOException {
		if (_tivoFinder == null)
		{
			_tivoFinder = new TivoFinder();
		}
		
		return _tivoFinder;
	}
	
	/**
	 * start finding services of interest(tivos & applications)
	 */
	private void findServices() {
		getJmDNSInstance();
		_tivoListener = new TivoResolveListener();
		_appListener = new TivoAppResolveListener();
		// Listeners are registered with the fully qualified type, ending in ".local.". Results
		// arrive asynchronously on the library's threads.
		_jmdns.addServiceListener(SERVICE_TYPE_TIVO_VIDEOS +".local.", _tivoListener);
		_jmdns.addServiceListener(SERVICE_TYPE_TIVO_HME +".local.", _appListener);
	}
	private void getJmDNSInstance() {
		try {
			// The static factory is tried first. Every failure is swallowed so that the
			// no-argument constructor below can be tried instead.
			Method createMethod = JmDNS.class.getMethod("create", new Class[0]);
			_jmdns = (JmDNS) createMethod.invoke(null, new Object[0]);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}	
		
		// If both attempts fail, _jmdns stays null and findServices cannot register its listeners.
		if (_jmdns == null)//either the method was not there, or it failed
				
		{
			try {
				Constructor<JmDNS> constructor = JmDNS.class.getConstructor(new Class[0]);
				_jmdns = (JmDNS)constructor.newInstance(new Object[0]);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Listener for TIVO machines.  resolves tivo machines as they come in. Records the host & port for later retrieval
	 *
	 */
	class TivoResolveListener implements ServiceListener
	{
		private final Set<String> _pendingTivos = new HashSet<String>();
		public void addService(JmDNS browser, String regType, String serviceName)
		{
			System.out.println("found " + serviceName + " / " +regType);
			
			// The pending count and the done flag change together under the listener's lock. The
			// flag turns true again only when every requested resolve has come back, or its service has gone.
			synchronized (this) {
				if (_pendingTivos.add(serviceName)) {
					_tivosDone = false;
					_tivosResolving++;
				}
			}
			
			
			// Only starts the resolve. The machine is recorded later, in resolveService, once the
			// info arrives. (JmDNS 1.0's two-argument form waits here up to 3 s for the info that
			// this very thread has to read: no wait is asked.)
			_jmdns.requestServiceInfo(regType, serviceName, 0);
		
		}

		public void removeService(JmDNS browser, String type, String name)
		{
			// Locking the synchronized list itself keeps the search and the removal atomic against
			// the adds in resolveService, which take the same lock.
			synchronized (_tivos) {
				TivoMachine removeme = null;
				
				for (TivoMachine machine : _tivos) {
					if (machine.getName().equals(name))
					{
						removeme = machine;
						break;
					}
				}
				
				if (removeme != null) _tivos.remove(removeme);
			}
			synchronized (this) {
				if (_pendingTivos.remove(name) && --_tivosResolving == 0) _tivosDone = true;
			}
		}

		//ServiceResolve
		 public void resolveService(JmDNS resolver, String type, String name, ServiceInfo info)
		 {
			 int port = info.getPort();
			 
			 String hostname = getHostName(info);


			 String key = name;
			 // Adds are made under the list's own lock, so they cannot interleave with the
			 // iteration in removeService.
			 synchronized (_tivos) {
				 if (name.endsWith(type))
				 {
					 // Trims the ".<type>" suffix, the type plus its separating dot, so an
					 // instance reported as "Den.<type>" is stored as "Den".
					 name = name.substring(0,name.length()-type.length()-1);
				 }
				 _tivos.add(new TivoMachine(name, hostname, port, getHashMap(info)));
			 }
			 
			 info.getType();
			 _log.info(name + " resolved as:" +type +" / " +hostname +":" +port);
			 // This is the other half of the count begun in addService. When it reaches zero,
			 // getTivos stops waiting.
			 synchronized (this) {
				 if (_pendingTivos.remove(key)) _tivosResolving--;
				 if (_tivosResolving == 0)
				 {
					 _tivosDone = true;
				 }
			 }
			 name = null;
		 }

		@Override
		public void serviceAdded(ServiceEvent event) {
			addService(event.getDNS(), event.getType(), event.getName());
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			removeService(event.getDNS(), event.getType(), event.getName());
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			resolveService(event.getDNS(), event.getType(), event.getName(), event.getInfo());
		}

	}

	final class TivoBrowseListener implements BrowseListener {

		public void serviceFound( DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain )
		{
			System.out.println("found " + serviceName + " / " +flags);
			synchronized (TivoFinder.this) {
				currentName = serviceName;
				currentType = regType;
				currentDomain = domain;
				currentFlags = flags;
				try {
					DNSSD.resolve(flags, ifIndex, serviceName, regType, domain, new  TivoResolveListener() );
				} catch (DNSSDException e) {
					e.printStackTrace();
				}



				while (currentName != null) {
					Thread.yield();
				}
				currentType = null;
				currentDomain = null;
				currentFlags = -1;
			}

			if (flags == 2) {
				browser.stop();
			}
		}

		public void serviceLost( DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain ) {}

		public void operationFailed( DNSSDService service, int errorCode ) {}

	}

	/**
	 * Listener for HME applications.  resolves applications as they come in. Records the host & port for later retrieval
	 *
	 */
	class TivoAppResolveListener implements ServiceListener
	{
		private final Set<String> _pendingApps = new HashSet<String>();
		public void addService(JmDNS browser, String regType, String serviceName)
		{
			System.out.println("found " + serviceName + " / " +regType);
			
			// The same counting rule as for tivos: the apps flag becomes true only when the last
			// outstanding resolve has completed.
			synchronized (this) {
				if (_pendingApps.add(serviceName)) {
					_appsDone = false;
					_appsResolving++;
				}
			}
			
			
			_jmdns.requestServiceInfo(regType, serviceName, 0);
		
		}

		public void removeService(JmDNS browser, String type, String name)
		{
			synchronized (_apps) {
				HMEApplication removeme = null;
				
				for (HMEApplication machine : _apps) {
					if (machine.getName().equals(name))
					{
						removeme = machine;
						break;
					}
				}
				
				if (removeme != null) _apps.remove(removeme);
			}
			synchronized (this) {
				if (_pendingApps.remove(name) && --_appsResolving == 0) _appsDone = true;
			}
		}

		//ServiceResolve
		 public void resolveService(JmDNS resolver, String type, String name, ServiceInfo info)
		 {
			 int port = info.getPort();
			 
			 String hostname = getHostName(info);


			 if (name.endsWith(type))
			 {
				 name = name.substring(0,name.length()-type.length()-1);
			 }
			 synchronized (_apps) {
				 _apps.add(new HMEApplication(name, hostname, port, getHashMap(info)));
			 }
			 
			 _log.info(name + " resolved as:" +type +" / " +hostname +":" +port);
			 synchronized (this) {
				 if (_pendingApps.remove(info.getName())) _appsResolving--;
				 if (_appsResolving == 0)
				 {
					 _appsDone = true;
				 }
			 }
			 name = null;
		 }

		@Override
		public void serviceAdded(ServiceEvent event) {
			addService(event.getDNS(), event.getType(), event.getName());
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			removeService(event.getDNS(), event.getType(), event.getName());
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			resolveService(event.getDNS(), event.getType(), event.getName(), event.getInfo());
		}

	}
	/**
	 * @param info the resolved service
	 * @return the properties of the service's TXT record
	 */
	HashMap<String, String> getHashMap(ServiceInfo info)
	{
		Enumeration names = info.getPropertyNames();
		HashMap<String, String> result = new HashMap<String, String>();
		while (names.hasMoreElements())
		{
			String name = (String)names.nextElement();
			result.put(name, info.getPropertyString(name));
		}
		return result;
	}
	
	/**
	 * yield tivos found on the local network - only found while the object exists (from creation to stopFinding)
	 * @return the tivos found
	 */
	public Collection<TivoMachine> getTivos()
	{
		//wait until done finding them
		do {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				break;
			}
		} while (!(_tivosDone));
		
		try
		{
			// JmDNS 1.0 queries only once its own host is announced, about 5 s.
			Thread.sleep(7000);
		}
		catch (InterruptedException ie)
		{
		}
		// This is the live list, not a copy. It keeps changing while finding continues, so iterate
		// it while holding its lock.
		return _tivos;
	}

	/**
	 * yield http applications found on the local network - only found while the object exists (from creation to stopFinding)
	 * @return the applications found
	 */
	public Collection<HMEApplication> getApplications()
	{
		//wait until done finding them
		do {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				break;
			}
		} while (!(_appsDone));
		
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException ie)
		{
		}
		// This is also the live application list. The same locking rule applies when iterating it.
		return _apps;
	}
	
	String getHostName(ServiceInfo info)
	{
		String hostName = null;

		Method method = null;
		try {
			// getHostAddress is preferred and getAddress is the fallback. Whichever exists is
			// invoked reflectively, and the result is used as a String. If neither can be called,
			// null is returned.
			method = info.getClass().getMethod("getHostAddress", new Class[0]);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		
		if (method == null) {
			try {
				method = info.getClass().getMethod("getAddress", new Class[0]);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} 
		}

		if (method != null) {
			try {
				hostName = (String)method.invoke(info, new Object[0]);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return hostName;
	}

	/**
	 * stops finding tivos & applications
	 */
	public void stopFinding() {
		// Closing stops all discovery. The collected lists keep whatever they held at this point.
		_jmdns.close();
		_jmdns = null;
	}
	/**
	 * 
	 * @return always true
	 */
	public static boolean isBonjourInstalled() {
			return true;
	}
}
