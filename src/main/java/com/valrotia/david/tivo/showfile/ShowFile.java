/*
 * Shows the text of a chosen file on screen. init pushes a file chooser limited to text and log
 * patterns. When the chooser reports the file-chosen action, handleAction reads the whole file
 * into a string and pushes a HelpScreen holding it, or deactivates the application when no file is
 * set. getAppFactory replaces the default factory with a URLProxyFactory when the default's class
 * is exactly the SDK Factory class.
 */
package com.valrotia.david.tivo.showfile;

import com.valrotia.david.tivo.gadgets.FileChooser;
import com.valrotia.david.tivo.gadgets.HelpScreen;
import com.valrotia.david.tivo.multitasker.URLProxyFactory;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.interfaces.IArgumentList;
import com.tivo.hme.interfaces.IContext;
import com.tivo.hme.interfaces.IFactory;
import com.tivo.hme.sdk.Factory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ShowFile extends BApplication {
	
	private static final String ACTION_FILE_CHOSEN = "fileChosen";
	private FileChooser fileChooser;

	
	public void init(IContext context) throws Exception
	{
		super.init(context);

        File defaultDirectory;
        defaultDirectory = new File("C:\\Documents and Settings\\Owner");

        // Comma-separated wildcard patterns, passed to the chooser unchanged.
        String startsWith = "*.txt,*.text,*.log";
        boolean enableFas = true;

        // Create and push the main FileChooser gadget.
        this.fileChooser = new FileChooser(this);
        this.fileChooser.setProperties(defaultDirectory, startsWith, enableFas, false);
	    // This action name is the string handleAction matches, so the two must stay equal through
	    // ACTION_FILE_CHOSEN.
	    this.fileChooser.setAction(ACTION_FILE_CHOSEN);   
	    this.fileChooser.setVisible(true);
	    push(fileChooser, 1);
	}

/**
 * To replace the Factory to use our URLProxy.
 */
	 
    static Class factoryClassCache;

    /**
     * Substitution is by exact class identity, so a factory whose class merely extends
     * com.tivo.hme.sdk.Factory is returned as is. The replacement is initialised with the same
     * class name, loader and arguments the default received.
     */
    public static IFactory getAppFactory(String appClassName, ClassLoader loader, IArgumentList args)
    {
        IFactory defaultFactory = BApplication.getAppFactory(appClassName, loader, args);    
        Class defaultFactoryClass = defaultFactory.getClass();

        // Cached in a static so Class.forName runs only on the first call.
        Class factoryClass = factoryClassCache;
        if (factoryClass == null)
        {
            // slight penalty for first use
            try
            {
                factoryClass = Class.forName("com.tivo.hme.sdk.Factory");
            }
            catch ( ClassNotFoundException e )
            {
                // Can't happen   
                throw new NoClassDefFoundError(e.getMessage());
            }
            factoryClassCache = factoryClass;
        }

        if ((defaultFactoryClass == factoryClass)) 
        {
            Factory inst = new URLProxyFactory();
            inst.initFactory(appClassName, loader, args);
            return (IFactory) inst;
        }
        else
            return defaultFactory;
    }
    
	public boolean handleAction(BView view, Object action)
	{
	        if (action.toString().equals(ACTION_FILE_CHOSEN))
	        {
	                try
	                {
	                    File file = fileChooser.getFile();
	                    fileChosen(file);
	                    // Reached only when reading succeeded; after an IOException the chooser
	                    // keeps its file and the error is reported instead.
	                    this.fileChooser.setFile(null);
	                }
	                catch ( IOException ioe )
	                {
	//                  Put up an error
	                    return handleApplicationError(3, ioe.toString());
	                }
	                return true;
	        }
	        return super.handleAction(view, action);
	}

	/**
	 * Each line is appended with a trailing newline, so a file holding "a\nb" yields "a\nb\n", and
	 * an empty file yields an empty string.
	 */
	private void fileChosen(File file) throws IOException {
		if (file!=null) {
	        BufferedReader fr = new BufferedReader(new FileReader(file));
	        String fileString = "";
	        String nextline = fr.readLine();
	        
	        while (nextline != null) {
	        	fileString += nextline + "\n";
	        	nextline = fr.readLine();	        
	        }			
	        HelpScreen hs = new HelpScreen(this, fileString);
	        push(hs,2);
		} else {
			setActive(false);
		}
	}	
	
}
