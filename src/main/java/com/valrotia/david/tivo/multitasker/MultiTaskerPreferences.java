/*
 * Shows a TiVo HME screen that lists editable options, lets the user change each one, and saves
 * the results to a properties file. The built-in definitions and those from each option provider
 * are parsed into MTPref rows of one GenericList. Selecting a row toggles a boolean, opens an
 * inline choice list, or pushes an editor screen. screenPref and screenPrefScreen remember the
 * pending edit until handleEnter or ACTION_FILE completes it. Values go to application or global
 * settings depending on applicationPreferences. Exit writes those settings to a file under the
 * local root, and static loaders read the same files back.
 */
package com.valrotia.david.tivo.multitasker;

import com.valrotia.david.tivo.gadgets.ColorChooser;
import com.valrotia.david.tivo.gadgets.FileChooser;
import com.valrotia.david.tivo.gadgets.NumberGetterScreen;
import com.valrotia.david.tivo.gadgets.StringGetterScreen;
import com.valrotia.david.tivo.widgets.GenericList;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BText;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class MultiTaskerPreferences extends BScreen  {

    /**
     * Action strings posted by the lists and the file chooser; handleAction compares them with
     * equals.
     */
    private static final String ACTION_FILE = "prefFile";
    private static final String ACTION_SELECT_PREFERENCE = "prefSelect";
    private static final String ACTION_EXIT = "prefexit";
    private static final String ACTION_CHOICE = "prefChoice";
    private static final String ACTION_NO_CHOICE = "prefChoiceExit";

    /**
     * One editable row: key names the option, type selects the editor and the validation, and
     * options holds fixed choices or null.
     */
    class MTPref
    {
        final String key;
        final String type;
        final String label;
        final Vector options;
        final boolean multiple; //for Class+ (comma separated list)

        public MTPref(String key, String type, String label, Vector options, boolean multiple) {
            this.key = key;
            this.type = type;
            this.label = label;
            this.options = options;
            this.multiple = multiple;
        }

        /**
         * Builds the row text "label:value". An override always wins and is marked "[not
         * settable]". Otherwise the explicit setting for this screen's scope is shown. If that is
         * unset, the value falls back from the application scope to the global setting and then to
         * the default, and is wrapped in parentheses. For example, on an application screen where
         * "Audio.on" is unset for the app but is "true" globally, the row reads "Audio On:(true)".
         */
        public String toString()
        {
            MultiTaskerApplication multiTaskerApplication = getMApp();
            String optionOverride = multiTaskerApplication.getOptionOverride( key);
            String value;
            if( optionOverride != null )
            {
                value = "[not settable]" + optionOverride;
            }
            else
            {
                String option = null;
                if( applicationPreferences )
                {
                    option = multiTaskerApplication.getApplicationOptionSetting( key );
                }
                else
                {
                    option = multiTaskerApplication.getGlobalOptionSetting( key );
                }
                value = option;
                if( option == null )
                {
                    if(applicationPreferences)
                    {
                        option = multiTaskerApplication.getGlobalOptionSetting(key);
                    }
                    if( option == null )
                    {
                        option = multiTaskerApplication.getOptionDefault(key);
                    }
                    value = "("+option+")";
                }
            }
            return label+":"+value;
        }
    }

    /**
     * Maps each option key to "Type,Label". A LinkedHashMap keeps the list in insertion order. A
     * trailing "+" on the type marks a comma-separated list. For String types, a slash-separated
     * last word of the label supplies the choices.
     */
    private static Map prefsDefinition;

    static {
        prefsDefinition = new LinkedHashMap();
        prefsDefinition.put("Audio.class", "Class+,Audio Class");
        prefsDefinition.put("Audio.on", "Boolean,Audio On");
        prefsDefinition.put("Audio.status.show", "Boolean,Audio Display");
        prefsDefinition.put("Audio.random", "Boolean,Audio Random");
        prefsDefinition.put("Audio.handleControls", "Boolean,Audio Controls");
        prefsDefinition.put("Audio.handleControls.Next", "Boolean,Audio ctrl: Advance for Next");
        prefsDefinition.put("Audio.handleControls.Pause", "Boolean,Audio ctrl: Pause");
        prefsDefinition.put("TickerTape.class", "Class+,Ticker Class");
        prefsDefinition.put("TickerTape.on", "Boolean,Ticker On");
        prefsDefinition.put("TickerTape.background","Color,Ticker Background");
        prefsDefinition.put("TickerTape.foreground","Color,Ticker Text");
        prefsDefinition.put("TickerTape.font.family", "String,Ticker Font default.ttf/system.ttf");
        prefsDefinition.put("TickerTape.transparency", "Float,Ticker Transparency (0.0-1.0)");
        prefsDefinition.put("TickerTape.height","Integer,Ticker Height");
        prefsDefinition.put("TickerTape.heading","Integer,Ticker Height Heading portion");
        prefsDefinition.put("TickerTape.time","Integer,Ticker time(ms) across screen");
        prefsDefinition.put("TickerTape.random","Boolean,Ticker Random");
        prefsDefinition.put("TickerTape.handleControls", "Boolean,Ticker Controls");
        prefsDefinition.put("TickerTape.handleControlsNext", "Boolean,Ticker ctrl: Advance for Next");
        prefsDefinition.put("TickerTape.handleControlsPause", "Boolean,Ticker ctrl: Pause");
        prefsDefinition.put("TickerTape.handleControls.Rwff", "Boolean,Ticker ctrl: RW/FF for speed");
        prefsDefinition.put("Brand.class", "Class+,Brand Class");
        prefsDefinition.put("Brand.on", "Boolean,Brand On");
        prefsDefinition.put("Brand.transparency", "Float,Brand Transparency (0.0-1.0)");
        prefsDefinition.put("BackgroundImage.class", "Class+,Image Class");
        prefsDefinition.put("BackgroundImage.on", "Boolean,Image On");
        prefsDefinition.put("BackgroundImage.history", "Integer,Image history");
        prefsDefinition.put("BackgroundImage.delay", "Integer,Image hold time(ms)");
        prefsDefinition.put("BackgroundImage.transition", "String,Image change random/fade/slide1/slide2/slide3/shrink");
        prefsDefinition.put("BackgroundImage.transition.delay", "Integer,Image change time(ms)");
        prefsDefinition.put("BackgroundImage.plane", "String,Image vs. app below/normal/above");
        prefsDefinition.put("BackgroundImage.size", "String,Image size max/normal/safe/medium/small");
        prefsDefinition.put("BackgroundImage.random", "Boolean,Image Random");
        prefsDefinition.put("BackgroundImage.handleControls", "Boolean,Image Controls");
        prefsDefinition.put("BackgroundImage.handleControls.Next", "Boolean,Image ctrl: Advance for Next");
        prefsDefinition.put("BackgroundImage.handleControls.Pause", "Boolean,Image ctrl: Pause");
        prefsDefinition.put("BackgroundImage.handleControls.Pupd", "Boolean,Image ctrl: Channel for Prev / Next");
        prefsDefinition.put("MediaKey", "Integer,Your Media Access Key");
        prefsDefinition.put("zipcode", "Integer,Your Zip Code");
        prefsDefinition.put("idle", "String,When Idle default/tivo/ignore/backgroundimage");
        prefsDefinition.put("handleClear","Boolean,Clear toggles displays?");
    }

    private GenericList list;
    /**
     * Non-null while an editor screen pushed from here is pending; handleKeyPress ignores Clear
     * and Advance until it is reset to null.
     */
    private BScreen screenPrefScreen = null;

    /**
     * Row being edited; it is set before an editor or choice list opens and cleared once the edit
     * completes or is cancelled.
     */
    private MTPref screenPref;

    /**
     * Exists only while an inline choice list is on screen; it is discarded on ACTION_CHOICE or
     * ACTION_NO_CHOICE.
     */
    private GenericList prefChoiceList;
    /**
     * True edits the application-specific settings and file; false edits the global ones.
     */
    boolean applicationPreferences;

    public MultiTaskerPreferences(MultiTaskerApplication app, boolean applicationSpecific) {
        super(app);
        this.applicationPreferences = applicationSpecific;
        // initList must run first, because initDisplay configures the list it creates.
        initList();
        initDisplay();
    }

    /**
     * Sets a black background and gives the list ACTION_EXIT and ACTION_SELECT_PREFERENCE as its
     * bar and arrow actions, then puts focus on the first row.
     */
    private void initDisplay() {


        setResource(createColor(Color.black));

        list.setBarAndArrows(0,0, ACTION_EXIT, ACTION_SELECT_PREFERENCE);
        list.setFocus(0,false);
        list.setFocus();


    }

    private void initList() {

        Map definitions = prefsDefinition;
        // Placed below the header text, which starts at y=24.
        list = new GenericList ( this, 32, 48+26, getWidth()-64, getHeight()-48-75, 30);

        // Built-in definitions come first, then each provider's definitions in the order
        // getOptionProviders returns them.
        Vector items = getPrefsList(definitions);
        list.add( items );

        BText header = new BText(this, 32, 24, getWidth() - 64, 50);
        header.setValue("Select option to change. \"Clear\" to reset option.");
        header.setShadow(true);

        List otherOptionProviders = getMApp().getOptionProviders();
        Iterator iter = otherOptionProviders.iterator();
        while(iter.hasNext())
        {
            LocalOptionProvider provider = (LocalOptionProvider)iter.next();
            if(!applicationPreferences && provider == getMApp()) continue; // the application's own options are listed only for application preferences
            Vector localitems = getPrefsList(provider.getLocalOptionPreferences());
            list.add(localitems);
        }

        list.setSelectAction( ACTION_SELECT_PREFERENCE );

    }

    /**
     * Turns a definition map into MTPref rows; a null map gives an empty Vector. Every definition
     * must contain a comma, or substring throws. For example, "String,Image vs. app
     * below/normal/above" becomes type String, label "Image vs. app" and options [below, normal,
     * above]. "Class+,Audio Class" becomes type Class, multiple true and label "Audio Class".
     */
    private Vector getPrefsList(Map definitions)
    {
        Vector items = new Vector();

        if(definitions != null)
        {
            for( Iterator iter = definitions.keySet().iterator(); iter.hasNext(); ) {
                String key = (String)iter.next();
                String definition = (String)definitions.get(key);
                String type = definition.substring(0,definition.indexOf(","));
                boolean multiple = false;
                if(type.endsWith("+"))
                {
                    multiple = true;
                    type = type.substring(0,type.length()-1);
                }
                String label = definition.substring(definition.indexOf(",")+1);
                Vector options = null;
                if(type.equals("String"))
                {
                    // The text after the last space is taken as choices only when it contains "/".
                    // Otherwise the whole label is kept and options stays null.
                    int lastSpace = label.lastIndexOf(" ");
                    String values = label.substring(lastSpace+1);
                    if(values.indexOf("/")>-1)
                    {
                        label = label.substring(0,lastSpace); //string-only trim of label
                        options = new Vector(Arrays.asList(values.split("/")));
                    }
                }

                items.add( new MTPref(key, type, label,options, multiple));
            }
        }

        return items;
    }

    /**
     * Dispatches list, chooser and choice-list actions. Editors are pushed with the label and the
     * current value as arguments, and their results arrive later through handleEnter or
     * ACTION_FILE.
     */
    public boolean handleAction( BView view, Object action ) {

        if(action.equals(ACTION_SELECT_PREFERENCE)) {
            int foc = list.getFocus();
            // An out-of-range focus, such as on an empty list, is consumed without change.
            if(foc < 0 || foc >= list.size()) return true;

            MTPref pref = (MTPref)list.get( foc );

            // Overridden options cannot be edited, so the selection is consumed with no effect.
            if(getMApp().getOptionOverride(pref.key)!=null)
            {
                //disabled by override
            }
            else if( pref.type.equals( "Boolean" ) ) {
                // Toggles the effective value: an explicit false becomes "true", while true or
                // unset (null) becomes "false".
                Boolean val = getMApp().getBooleanOption( pref.key );
                if( val != null && val == false ) {
                    setPref(pref,"true");
                } else {
                    setPref(pref,"false");
                }
            } else if( pref.type.equals( "String" ) || pref.type.equals("Class") || pref.type.equals("Url")) {
                // Rows with fixed choices use the inline list; others get a free-text getter whose
                // result is validated in handleEnter.
                if(pref.options!=null && pref.options.size()!=0)
                {
                    handleListOptionSelect( pref );
                }
                else
                {
                    screenPref = pref;
                    screenPrefScreen = new StringGetterScreen(getMApp());
                    getMApp().push(screenPrefScreen, 1, new String[]{pref.label, getMApp().getOption( pref.key )});
                }
            } else if( pref.type.equals( "File" ) || pref.type.equals("Folder")) {
                screenPref = pref;
                String fileString = getMApp().getOption( pref.key );
                File file = getFileForOption(fileString);

                FileChooser fileChooser = new FileChooser(getMApp()) {
                    // the chooser posts its action on itself; it goes on to this screen below it
                    public boolean handleAction(BView view, Object action) {
                        return super.handleAction(view, action) || (action.equals(ACTION_FILE) && MultiTaskerPreferences.this.handleAction(view, action));
                    }
                };
                fileChooser.setBgColor(Color.black);
                fileChooser.setAction(ACTION_FILE);
                fileChooser.setFile(file);
                // The chooser starts in the file's parent when the value names a file, and
                // otherwise in the folder itself (or the local root).
                File startFolder = file;
                if(file.isFile())startFolder = file.getParentFile();
                // The two booleans are true for File and Folder rows respectively.
                fileChooser.setProperties(startFolder,null, pref.type.equals("File"), pref.type.equals("Folder"));

                screenPrefScreen = fileChooser;
                getMApp().push(screenPrefScreen, 1);
            } else if( pref.type.equals( "Color" ) ) {
                //set up ColorChooser here
                screenPref = pref;
                ColorChooser colorChooserScreen = new ColorChooser(getMApp());
                colorChooserScreen.setValue(getMApp().getOption(pref.key));
                screenPrefScreen = colorChooserScreen;
                getMApp().push(screenPrefScreen, 1, new String[]{pref.label, getMApp().getOption( pref.key )});
                play("bonk.snd");
            } else if( pref.type.equals( "Integer" ) ) {
                //numbers only
                if(pref.options!=null && pref.options.size()!=0)
                {
                    handleListOptionSelect( pref );
                }
                else
                {
                    screenPref = pref;
                    NumberGetterScreen numberGetterScreen = new NumberGetterScreen(getMApp());
                    numberGetterScreen.setNumberType(1);
                    screenPrefScreen = numberGetterScreen;
                    getMApp().push(screenPrefScreen, 1, new String[]{pref.label, getMApp().getOption( pref.key )});
                }
            } else if( pref.type.equals( "Float" ) ) {
                //numbers and a dot
                if(pref.options!=null && pref.options.size()!=0)
                {
                    handleListOptionSelect( pref );
                }
                else
                {
                    screenPref = pref;
                    NumberGetterScreen numberGetterScreen = new NumberGetterScreen(getMApp());
                    numberGetterScreen.setNumberType(0);
                    screenPrefScreen = numberGetterScreen;
                    getMApp().push(screenPrefScreen, 1, new String[]{pref.label, getMApp().getOption( pref.key )});
                }
            } else {
                //other special control
            }

            return true;
        }
        else if(action.equals(ACTION_EXIT))
        {
            // Saves before popping so that this screen's scope is written to its file.
            savePreferences();
            getBApp().pop();
            return true;
        }

        else if(action.equals(ACTION_FILE))
        {
            // Pops the chooser first. A null selection leaves the option unchanged, and a chosen
            // path inside the local root is stored relative to it.
            getBApp().pop();
            File selectedFile = ((FileChooser)screenPrefScreen).getFile();
            if(selectedFile!=null)
            {
                setPref(screenPref, getOptionForFile(selectedFile));
            }
            screenPref = null;
            screenPrefScreen = null;
            return true;
        }
        else if(action.equals(ACTION_CHOICE) || action.equals(ACTION_NO_CHOICE))
        {
            String choice = null;
            if(action.equals(ACTION_CHOICE))
            {
               // The choice is read before the list is removed; ACTION_NO_CHOICE leaves choice
               // null and so cancels the edit.
               choice = (String)prefChoiceList.get(prefChoiceList.getFocus());
            }
            prefChoiceList.remove();
            prefChoiceList = null;
            list.setVisible(true);
            if(choice!=null)
            {
                setPref(screenPref, choice);
            }
            screenPref = null;
            screenPrefScreen = null;
            return true;
        }
        return super.handleAction( view, action );
    }

    /**
     * Resolves a stored value to a File. A null value gives the local root. Otherwise the path is
     * tried as given, then relative to the local root, and the root itself is the final fallback.
     * For example, "pics" that does not exist as given but exists at root/pics resolves to
     * root/pics.
     */
    private File getFileForOption(String optionValue) {
        File currentFile;
        if(optionValue == null)
        {
            currentFile = getMApp().getLocalRoot();
        }
        else
        {
            currentFile = new File(optionValue);
            if(!currentFile.exists())
            {
                currentFile = new File(getMApp().getLocalRoot(),optionValue); //try relative to the local root
                if(!currentFile.exists())
                {
                    currentFile = getMApp().getLocalRoot();
                }
            }
        }
        return currentFile;
    }

    /**
     * Strips the local-root prefix by string match. For example, with root "/data", the file
     * "/data/pics/a.jpg" becomes "/pics/a.jpg". getFileForOption then resolves this through the
     * root, because new File(root, "/pics/a.jpg") names /data/pics/a.jpg.
     */
    private String getOptionForFile(File fileValue)
    {
        String path = fileValue.getPath();
        String localPath = getMApp().getLocalRoot().getPath();
        if(path.indexOf(localPath)==0)
        {
            path = path.substring(localPath.length());
        }
        return path;
    }


    /**
     * Keys are handled here only while no editor screen is pending. Clear passes null to setPref,
     * which removes the setting so the row falls back to its inherited value. Advance jumps to the
     * last row, or wraps to the first when focus is already on the last.
     */
    public boolean handleKeyPress( int code, long rawcode ) {
        if(screenPrefScreen==null)
        {
            if (code == KEY_CLEAR) {
                //Clear resets the focused option
                MTPref pref = (MTPref)list.get( list.getFocus() );
                if( pref != null ) {
                    //clear
                    setPref(pref,null);
                    return true;
                }
            } else if (code == KEY_ADVANCE) {
                //jump between the first and last item
                int current = list.getFocus();
                if(current<list.size()-1)
                {
                    list.setFocus(list.size()-1,true);
                }
                else
                {
                    list.setFocus(0,true);
                }

                return true;
            }
        }
        return super.handleKeyPress( code, rawcode );
    }


    /**
     * Hides the main list and shows the choices at full height. Focus moves to the current value's
     * index; index 0 or a value not in the list (-1) leaves focus on the first choice. Select and
     * the right arrow post ACTION_CHOICE, and the left arrow posts ACTION_NO_CHOICE.
     */
    private void handleListOptionSelect( MTPref pref ) {
        list.setVisible(false);
        screenPref = pref;
        prefChoiceList = new GenericList(this, 32, 24, getWidth() - 64, getHeight() - 48, 30);
        prefChoiceList.add(pref.options);

        prefChoiceList.setSelectAction( ACTION_CHOICE );

        prefChoiceList.setBarAndArrows(0, 0, ACTION_NO_CHOICE, ACTION_CHOICE);
        prefChoiceList.setFocus(0, false);
        String selected = getMApp().getOption(pref.key);
        if(selected!=null)
        {
            int selection = pref.options.indexOf(selected);
            if(selection>0) prefChoiceList.setFocus(selection,false);
        }

        prefChoiceList.setFocus();
    }

    MultiTaskerApplication getMApp() {
        // The cast requires this screen's app to be a MultiTaskerApplication, which the
        // constructor's parameter type ensures.
        return (MultiTaskerApplication) getApp();
    }

    /**
     * Handles results returned from pushed screens. String and number results are validated and
     * Color results are converted to a string first. An invalid value bonks and re-pushes the same
     * editor, keeping screenPref for its next reply. Every return is consumed, including ones of
     * other types, which leave the pending state untouched.
     */
    public boolean handleEnter(Object arg, boolean isReturn) {
        if (isReturn) {
            //arg is the return value from the pushed screen
            if (arg instanceof StringGetterScreen.Return || arg instanceof NumberGetterScreen.Return) {
                if(arg!=null) {
                    if (!validatePref(screenPref, arg.toString())) {
                        play("bonk.snd");
                        getMApp().push(screenPrefScreen, 1);
                        // Kept for the re-pushed screen's reply.
                        return true;
                    } else {
                        setPref(screenPref, arg.toString());
                    }
                }
                screenPrefScreen = null;
                screenPref = null;
            } else if (arg instanceof Color) {
                if(arg!=null) {
                    String colorString = ColorChooser.getStringValue((Color)arg);
                    if (!validatePref(screenPref, colorString)) {
                        play("bonk.snd");
                        getMApp().push(screenPrefScreen, 1);
                        return true;
                    } else {
                        setPref(screenPref, colorString);
                    }
                }
                screenPrefScreen = null;
                screenPref = null;
            }
            return true;
        }
        return super.handleEnter(arg, isReturn);
    }

    /**
     * "Class" values must be loadable classes, "Url" values parseable URLs, and "Color" values hex
     * integers. With a "+" type, each comma-separated part is checked.
     */
    private boolean validatePref(MTPref pref, String newValue)
    {
        if(pref.type.equals("Class"))
        {
            List values = null;
            // A single value is wrapped in a one-element list so the same loop serves both cases;
            // "a.B,c.D" with a "+" type checks two classes. Parts are not trimmed, so a part with
            // spaces around its name fails Class.forName.
            if(pref.multiple)values = Arrays.asList(newValue.split(","));
            else {values = new ArrayList();values.add(newValue);}
            Iterator iter = values.iterator();
            while(iter.hasNext())
            {
                String value = (String)(iter.next());
                try {
                    Class.forName(value);
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
            return true;
        }
        else if(pref.type.equals("Url"))
        {
            List values = null;
            if(pref.multiple)values = Arrays.asList(newValue.split(","));
            else {values = new ArrayList();values.add(newValue);}
            Iterator iter = values.iterator();
            while(iter.hasNext())
            {
                String value = (String)(iter.next());
                try {
                    URL url = new URL(value);
                } catch (MalformedURLException e) {
                    return false;
                }
            }
            return true;
        }
        else if(pref.type.equals("Color"))
        {
            List values = null;
            if(pref.multiple)values = Arrays.asList(newValue.split(","));
            else {values = new ArrayList();values.add(newValue);}
            Iterator iter = values.iterator();
            while(iter.hasNext())
            {
                String value = (String)(iter.next());
                try {
                    // parseInt accepts only hex within int range, so "ff0000" passes but
                    // "ffffffff" is rejected.
                    Integer.parseInt(value, 16);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        // Types with no check here, such as String, Integer and Float, accept any value.
        return true;
    }

    /**
     * An empty string is stored as null, which clears the setting. The focused row is then
     * replaced with the same pref so its toString re-renders. This relies on the main list's focus
     * still being on the edited row.
     */
    private void setPref(MTPref pref, String value) {
        if(value != null && value.equals("")) value = null;
        if(applicationPreferences) {
            getMApp().setApplicationOption(pref.key,value);
        } else {
            getMApp().setGlobalOption(pref.key,value);
        }
        list.set( list.getFocus(), pref );
        list.setFocus(list.getFocus(),false);
        list.setFocus();
    }


    private void savePreferences() {
        try {
            Map optionSettings;
            if(applicationPreferences)
            {
                optionSettings = getApplicationOptionSettings();
            }
            else
            {
                optionSettings = getGlobalOptionSettings();
            }

            // Locks the shared settings map while it is copied and stored, so that concurrent
            // changes cannot interleave with the write. A map that is not a Properties is copied
            // into a new one first.
            synchronized(optionSettings)
            {
                Properties settings;
                if(optionSettings instanceof Properties) settings = (Properties)optionSettings;
                else
                {
                    settings = new Properties();
                    settings.putAll(optionSettings);
                }

                OutputStream prefsOut = new FileOutputStream(getPrefsFile());
                settings.store(prefsOut, "Tivo Multitasker Preferences");
            }
        } catch (IOException e) {
            // Failures are reported to the application with code 100 instead of being thrown.
            getMApp().handleApplicationError(100,"Error Saving Preferences: " + e.toString());
        }

    }

    private Map getApplicationOptionSettings()
    {
        return getMApp().getApplicationOptionSettings();
    }

    private Map getGlobalOptionSettings()
    {
        return getMApp().getGlobalOptionSettings();
    }

    private File getPrefsFile()
            throws IOException
    {
        File root = getMApp().getLocalRoot();
        if(applicationPreferences)
        {
            return getApplicationPrefsFile(root, getMApp());
        }
        else return getPrefsFile(root);
    }

    /**
     * Strips at most one leading and one trailing slash from the app name; for example,
     * "/weather/" gives "weather.TivoMultiTasker.properties". createNewFile makes sure the file
     * exists and leaves an existing file untouched.
     */
    private static File getApplicationPrefsFile(File root, MultiTaskerApplication mapp)
            throws IOException
    {
        String name = mapp.getFactory().getAppName();
        if(name.startsWith("/")) name = name.substring(1); //remove initial / if possible
        if(name.endsWith("/")) name = name.substring(0,name.length()-1); //remove trailing / if possible
        File file = new File(root, name+".TivoMultiTasker.properties");
        file.createNewFile();
        return file;
    }

    private static File getPrefsFile(File root)
            throws IOException
    {
        File file = new File(root, "TivoMultiTasker.properties");
        file.createNewFile();
        return file;
    }

    /**
     * Never throws on I/O failure. The exception is stored under the "ERROR" key of the returned
     * map for callers to inspect.
     */
    static Map loadGlobalPreferences(File root, MultiTaskerApplication mapp)
    {
        Properties prefs = new Properties();
        try
        {
            File file = getPrefsFile(root);
            prefs.load(new FileInputStream(file));
        }
        catch(FileNotFoundException e)
        {
            prefs.put("ERROR", e);
        }
        catch(IOException e)
        {
            prefs.put("ERROR", e);
        }
        return prefs;
    }

    /**
     * Like loadGlobalPreferences, but reads the per-application file whose name comes from the
     * app's name.
     */
    static Map loadApplicationPreferences(File root, MultiTaskerApplication mapp)
    {
        Properties prefs = new Properties();
        try
        {
            File file = getApplicationPrefsFile(root, mapp);
            prefs.load(new FileInputStream(file));
        }
        catch(FileNotFoundException e)
        {
            prefs.put("ERROR", e);
        }
        catch(IOException e)
        {
            prefs.put("ERROR", e);
        }
        return prefs;
    }

}
