/*
 * Turns a fetched web page into a list of HTMLRow layout rows, then draws those rows as nested
 * BView views. getRows parses the response, sending XML feeds through RSSBreakdown first. It
 * copies the rules from style elements, stylesheet links, @import and active @media blocks into
 * each element's style attribute, then walks the jsoup document with HTMLParserCallback and copies
 * its page-level results into public fields. renderRow places a row's chunks left to right and
 * moves chunks that overflow into a new row inserted after it; table rows first get column widths
 * computed across all rows sharing their tableid. Rendering can stop while an image's size is
 * unknown, returning an unfinished RenderProgress for a later call. Image sizes and failures are
 * shared with the app through its resource cache.
 */
package com.valrotia.david.html.hme;

import com.valrotia.david.html.CSSSpecificity;
import com.valrotia.david.html.HTMLChunk;
import com.valrotia.david.html.HTMLFormField;
import com.valrotia.david.html.HTMLFormInput;
import com.valrotia.david.html.HTMLFormSelect;
import com.valrotia.david.html.HTMLFormTextarea;
import com.valrotia.david.html.HTMLHRChunk;
import com.valrotia.david.html.HTMLImageChunk;
import com.valrotia.david.html.HTMLParserCallback;
import com.valrotia.david.html.HTMLRow;
import com.valrotia.david.html.HTMLStyleChunk;
import com.valrotia.david.html.HTMLTableCell;
import com.valrotia.david.html.HTMLTableRow;
import com.valrotia.david.html.HTMLTextChunk;
import com.valrotia.david.html.UnicodeHelper;
import com.valrotia.david.html.hme.WebBrowserApp.MEDIA;
import com.valrotia.david.html.hme.WebBrowserApp.STATUS;
import com.tivo.core.ds.TeDict;
import com.tivo.hme.bananas.BApplication;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.HmeEvent.FontInfo;
import com.tivo.hme.sdk.HmeEvent.FontInfo.GlyphInfo;
import com.tivo.hme.sdk.IHmeEventHandler;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.Selector.SelectorParseException;

/**
 * One instance serves one WebBrowserApp. Each getRows call overwrites the public page fields, and
 * each renderRow call resets baseURL, so they describe the most recently parsed or rendered page.
 */
public class HTMLBreakdown {

	/**
	 * Placeholder size in pixels for an image of unknown size whose cache entry is not a
	 * Dimension, such as the Boolean marker set while a fetch is still under way.
	 */
	static final int DEFAULT_IMAGE_WIDTH = 50;
	static final int DEFAULT_IMAGE_HEIGHT = 50;

	private WebBrowserApp bapp;
	
	/**
	 * Page colors keep their last value across getRows calls unless the new page's callback
	 * supplies its own; rendered text falls back to fgColor and linkColor when a chunk has no
	 * color.
	 */
	public Color fgColor = Color.black;
	public Color linkColor = Color.blue;
	public Color bodyColor = Color.white;
	public String bodyImg;
	/**
	 * Stays -1 until a getRows call copies the callback's body background settings.
	 */
	public int bodyBgrepeat = -1;
	public int bodyBgposition = -1;
	public String title;
	public String refresh;
	public String embeddedStream;
	/**
	 * Copied from the callback's mainContentRow, so it indexes into the returned row list.
	 */
	public int jumpToRow;
	URL icon;
	/**
	 * The single image resource that has to report its size before the paused row can be drawn;
	 * newImageBView sets it and clears it on its next call that has a source and no image details.
	 */
	private Resource waitingOnImageResource;
	public URL baseURL;
	private RSSBreakdown rss;

	/**
	 * Static, so every instance shares these settings; they are passed to each HTMLParserCallback,
	 * and the constructor overwrites the separator and the three bullet strings.
	 */
	static boolean groupIndividualLinks = false;
	static String linkSeparator = " || ";
	static String bulletImage = " @ ";
	static String circleImage = " O ";
	static String squareImage = " [] ";
	
	
	/**
	 * Turns "a:link" or "A:link" into the bare element name, so the rule applies to every anchor:
	 * "a:link {color:red}" becomes "a {color:red}".
	 */
	private Pattern aLinkPattern = Pattern.compile("(A|a)"+Pattern.quote(":")+"link");
	/**
	 * Runs after aLinkPattern, so any ":link" left belongs to another selector and becomes a
	 * descendant anchor: "#menu:link" becomes "#menu a".
	 */
	private Pattern linkSelPattern = Pattern.compile(Pattern.quote(":")+"link");
	/**
	 * Each listed pseudo-class is split off into a descendant type selector so jsoup can parse the
	 * rule: "a:hover" becomes "a hover", which selects elements named hover inside anchors.
	 */
	private Pattern unsupPseudoSelPattern = Pattern.compile(Pattern.quote(":")+"("+"active|visited|hover|link|focus|before|after|first-letter|first-line|disabled|target"+")");
	/**
	 * Loaded once per instance by inlineUserAgentCSS; stays null, and is retried on the next call,
	 * if reading the bundled file returned nothing.
	 */
	private String userAgentStyleRules;
	String[] accessNumLinks;

	private static void debugOut(String string) {
		WebBrowserApp.debugOut(string);
	}

	/**
	 * Any Throwable is swallowed. If RSSBreakdown cannot be built, rss stays null; if the context
	 * or UnicodeHelper fails, the static defaults stay in place.
	 */
	public HTMLBreakdown(WebBrowserApp b) {
		bapp = b;
		try {
			rss = new RSSBreakdown(b);
			// The link separator becomes the URL of an image served under the app's base URI.
			linkSeparator = b.getContext().getBaseURI().toString()+"link-separator.png";
			bulletImage = UnicodeHelper.getDiscBulletCharacter();
			circleImage = UnicodeHelper.getCircleBulletCharacter();
			squareImage = UnicodeHelper.getSquareBulletCharacter();
		} catch (Throwable th) {
		}
	}
	
	/**
	 * Cache entries are keyed by image source. Boolean.TRUE marks a fetch that is still waiting
	 * for its size, a Dimension is a known size, and any other value is treated as failure detail
	 * by renderImageChunk and setupInlineBackground.
	 */
	private Object getResourceDetail(String src) {
		return bapp.getResourceCache(src);
	}

	void putResourceDetail(String key, Object value) {
		bapp.putResourceCache(key, value);
	}

	/**
	 * Applies the page's own stylesheets, in document order: style elements with no media
	 * attribute or with an active or "all" media type, plus link elements with rel=stylesheet.
	 * Each element advances the loading status, is folded into element styles, and is then removed
	 * from the document.
	 */
	private void inlineCSS(Document doc, URL url) {
		//get inline styles and style links
		String styleSelector = "style:not([media]), ";
		if (bapp.isMediaStyleActive(MEDIA.TV)) {
			styleSelector+="style[media*=tv], ";
		}
		if (bapp.isMediaStyleActive(MEDIA.SCREEN)) {
			styleSelector+="style[media*=screen], ";
		}
		if (bapp.isMediaStyleActive(MEDIA.HANDHELD)) {
			styleSelector+="style[media*=handheld], ";
		}
		
		// "all" is always appended last, so the selector list never ends with a dangling comma.
		styleSelector+="style[media*=all]";

		Elements allStyles = doc.select(styleSelector+", "+"link[rel=stylesheet]");
		int total = allStyles.size();
		int currentStyle = 0;
		for(Element tag : allStyles) {
			currentStyle++;
			bapp.setLoadingStatus(currentStyle, total);
			// For a style element, getAllElements().get(0) is the element itself and data()
			// returns its raw CSS text.
			if (tag.tagName().equalsIgnoreCase("style")) {
				//inline stylesheet
				inlineCSS(url, doc, tag.getAllElements().get(0).data());
				tag.remove();
				continue;
			}
			//else tag is a link
			
			Element linktag = tag; //remaining elements are links
				String style = linktag.attr("href");
				// The href is resolved against the page URL. The link element is removed after
				// this block whether or not the download worked.
				try {
					URL styleUrl = URLConnectionHandler.getURL(url, style);
					String css = bapp.connect.getRawText(styleUrl, url);
					if (css != null) {
						// Text holding U+FFFD (bytes that did not decode) counts as binary and is
						// skipped; other characters above U+00FF are valid text.
						if (css.indexOf('\uFFFD') >= 0) {
							debugOut("Skipping binary 'stylesheet' "+styleUrl);
						} else {
							inlineCSS(url, doc, css);
						}
					}
				} catch (Exception e) {
					debugOut("can't use CSS link: "+e.getLocalizedMessage());
				}
				//at least try to remove link from the doc
				linktag.remove();
		}
	}
	/**
	 * Strips imports, media groups, comments and pseudo-classes from the sheet, then merges it
	 * with per-selector specificity; returns how many element matches were styled.
	 */
	private int inlineCSS(URL url, Document doc, String css) {
		//imports, media groups, comments and unsupported selectors
		css = preprocessCSS(url, css);

		return processCSS(doc, css, true /*doc specific rules*/);
		
	}
	/**
	 * Pairs selector groups with declaration blocks by splitting on braces and returns the number
	 * of element updates. With inlineStyleForSelectors true, each comma-separated selector is
	 * merged through CSSSpecificity into the element's existing style; with false, the whole group
	 * is selected once and the rule text is put before the existing style.
	 */
	public static int processCSS(Document doc, String css, boolean inlineStyleForSelectors) {
		// StringTokenizer skips empty tokens, so "a{}b{color:red}" would pair "a" with "b"; the
		// inserted space keeps an empty block as its own token: "a"," ","b","color:red".
		css = css.replace("{}", "{ }").replace("}{", "} {"); //avoid "empty" css declarations
		StringTokenizer toks = new StringTokenizer(css, "{}");
		int matchCount = 0;
		// Stops when fewer than two tokens remain, so a lone trailing token, such as the text
		// after the " } " that preprocessCSS appends, is dropped.
		while(toks.countTokens() > 1) {
			String selGroup = toks.nextToken();
			String style = toks.nextToken();
			// A blank selector consumes its declaration block too, keeping later pairs aligned.
			if (selGroup == null || selGroup.trim().length()==0) {
				continue;
				
			}
			try {
				if (inlineStyleForSelectors) {
					for(String selector : selGroup.split(",")) {
						CSSSpecificity cssSpec = new CSSSpecificity(selector);
						for(Element tag : doc.select(selector)) {
							String tagStyle = cssSpec.concatenateProperties(tag.attr("style"), style);
							tag.attr("style", tagStyle);
							matchCount++;
						}
					}
				} else {
					for(Element tag : doc.select(selGroup)) {
						//existing style goes after the rule so it takes precedence
						String tagStyle = tag.attr("style");
						if (tagStyle == null) {
							tagStyle = "";
						} else if (!tagStyle.trim().startsWith(";") && !style.trim().endsWith(";")) {
							style = style + ";";
						}
						tag.attr("style", style+tagStyle);
						matchCount++;
					}
				}
			} catch (SelectorParseException se) {
				debugOut("Skipping selector "+se.getLocalizedMessage());
			} catch (Exception e) {
				debugOut("Skipping selector "+e.getLocalizedMessage());
			}
		}
		
		return matchCount;
	}
	private final static String lb = Pattern.quote("{");
	private final static String rb = Pattern.quote("}");
	/**
	 * A run of characters containing no braces; it lets the block patterns below accept only one
	 * level of nested braces.
	 */
	private final static String nobrace = "[^"+lb+rb+"]*"; //no inner braces within media streams
		private final static Pattern ourMediaAtGroup = Pattern.compile(Pattern.quote("@")+"media"+"\\b"+"("+nobrace+"(?<media>tv|screen|handheld|all)"+nobrace+")"
				+lb+"("+
				nobrace+"(("+lb+nobrace+rb+")*"+nobrace+")*"+
				")"+rb);
	private final static Pattern atGroup = Pattern.compile(Pattern.quote("@")+"(?:\\w|-)+"+"\\s*"+"("+nobrace+")"
			+lb+"("+
			nobrace+"(("+lb+nobrace+rb+")*"+nobrace+")*"+
			")"+rb);
	private final static Pattern ourImportAtRule = Pattern.compile(Pattern.quote("@")+"import"+"\\s+"+"(url\\s*\\()?"+"\\s*[\"']([^\"']*)[\"']\\s*"+"(\\))?"+"([^;]*(?<media>tv|screen|handheld|all)[^;]*|\\s*)"+";");
	private final static Pattern importAtRule = Pattern.compile(Pattern.quote("@")+"import"+"\\s+"+"[^"+lb+rb+";]*");
	private final static Pattern atRule = Pattern.compile(Pattern.quote("@")+"[^"+lb+rb+";]+");
	private String preprocessCSS(URL containerUrl, String css) {
		css = css.trim().replace('\n', ' ');
		String ignoreStartComment = "<!--";
		if (css.startsWith(ignoreStartComment)) {
			css = css.substring(ignoreStartComment.length()).trim();
		}
		String ignoreEndComment = "-->";
		if (css.endsWith(ignoreEndComment)) {
			css = css.substring(0, css.length()-ignoreEndComment.length()).trim();
		}
		//just in case it doesn't end with a group {}
		css += " } ";
		//import top level file
		return processUnknownSelectors(processAtRules(containerUrl, removeCSSComments(css)));
	}
	private Pattern cssCommentPattern = Pattern.compile("(?s)"+Pattern.quote("/*")+".*?"+ Pattern.quote("*/"));
	private String removeCSSComments(String css) {
		return cssCommentPattern.matcher(css).replaceAll(" ");
	}
	private String processUnknownSelectors(String css) {
		css = aLinkPattern.matcher(css).replaceAll("$1");
		css = linkSelPattern.matcher(css).replaceAll(" a");
		return unsupPseudoSelPattern.matcher(css).replaceAll(" $1");
	}
	private String processAtRules(URL containerUrl, String css) {
		css = processImports(css, containerUrl, /*importingUrl - null to allow deep referencing*/ null);
		css = processMediaGroups(importAtRule.matcher(css).replaceAll(""));
		css = atGroup.matcher(css).replaceAll("");
		return atRule.matcher(css).replaceAll("");
	}
	private String processMediaGroups(String css) {
		Matcher m = ourMediaAtGroup.matcher(css);
		StringBuffer result = new StringBuffer();
		while(m.find()) {
			if (isActiveMedia(m)) {
				m.appendReplacement(result, " $3 "); // include only group(3)
			} else {
				m.appendReplacement(result, " ");
			}
		}
		m.appendTail(result);
		return result.toString();
	}
	private boolean isActiveMedia(Matcher m) {
		boolean result = true;
		String mediaType = m.group("media");
		if (mediaType != null) {
			if (mediaType.equals("handheld")) {
				if (bapp.isMediaStyleActive(MEDIA.HANDHELD)) {
					result = true;
				} else {
					result = false;
				}
			} else if (mediaType.equals("tv")) {
				if (bapp.isMediaStyleActive(MEDIA.TV)) {
					result = true;
				} else {
					result = false;
				}
			} else if (mediaType.equals("screen")) {
				if (bapp.isMediaStyleActive(MEDIA.SCREEN)) {
					result = true;
				} else {
					result = false;
				}
			} else if (mediaType.equals("all")) {
					result = true;
			} else {
				result = false;
			}
		}
		return result;
	}
	/**
	 * Replaces each active import with the downloaded sheet followed by " } ", which closes a rule
	 * the sheet may leave open. Inactive or failed imports are just removed. The top-level call,
	 * with importingUrl null, also expands the imported sheet's own imports relative to that
	 * sheet; sheets reached that way are appended without expanding theirs. Comments are stripped
	 * from the result because downloaded text has not been cleaned.
	 */
	private String processImports(String css, URL containerUrl, URL importingUrl) {
		StringBuffer out = new StringBuffer();
		Matcher m = ourImportAtRule.matcher(css);
		while(m.find()) {
			if (!isActiveMedia(m)) {
				m.appendReplacement(out, "") ;
				continue;
			}
			
			// The pattern defines five groups (url opener, quoted URL, closing parenthesis, media
			// tail, named media), so the quoted URL is taken from group 2.
			int importURLGroup = -1;
			if (m.groupCount() == 3) { //for a URL with no media string
				importURLGroup = 1		;
			} else if (m.groupCount() == 5) {
				importURLGroup = 2;
			} else {
				debugOut("BAD CSS import! "+m.groupCount()+" groups not right "+m.group());
				for(int i=0;i<=m.groupCount();i++) {
					debugOut("group "+i+": "+m.group(i));
				}
				m.appendReplacement(out, "") ;
				continue;
			}
			
			String url = m.group(importURLGroup);
			// The match is replaced by nothing first, and the downloaded text is appended after
			// it, so the sheet takes the import's place in the output.
			m.appendReplacement(out, "") ;

			try {
				URL styleUrl = URLConnectionHandler.getURL(containerUrl, url);
				css = bapp.connect.getRawText(styleUrl, containerUrl);
				if (css != null) {
					if (importingUrl == null) {
						//import nested imports one level down, relative to the imported sheet
						css = processImports(css, styleUrl, containerUrl);
					}
					out.append(css).append(" } ");
				} else {
					debugOut("BAD CSS import! - download empty for "+url+" ("+styleUrl+" - "+m.group()+")");
				}
			} catch (Exception ex) {
				debugOut("BAD CSS import! for "+m.group()+" - "+ex);
			}
		}
		m.appendTail(out) ;
		return removeCSSComments(out.toString());
	}


	/**
	 * Returns null for a null response. A missing content type is treated as HTML, and types such
	 * as "application/rss+xml" take the XML path. The Refresh header is handed on only as a
	 * fallback.
	 */
	public List<HTMLRow> getRows(URL url, Response response) throws IOException {
		if (response == null) {
			return null;
		}
		String mediaType = response.contentType();
		if (mediaType == null) {
			mediaType = "text/html";
		}
		Document doc;
		mediaType = mediaType.toLowerCase();
		if (mediaType.contains("text/xml") || (mediaType.contains("application/") && mediaType.contains("xml"))){
			bapp.setLoadingStatus(STATUS.PARSING_XML);
			//XML format - check if this is RSS - convert to HTML immediately
			doc = convertXMLToHTML(url, response);
		} else {
			doc = response.parse();
		}

		return getRows(url, doc, response.header("Refresh"));
	}

	/**
	 * Stylesheets are applied first and user-agent rules second. In the second step, the rules
	 * each element already carries are placed after the user-agent text, so the page's own styles
	 * take precedence. Colors and baseURL change only when the page set them; the other page
	 * fields are overwritten even with null.
	 */
	public List<HTMLRow> getRows(URL url, Document doc, String refreshFromResponse) throws IOException {
		HTMLParserCallback callback = new HTMLParserCallback(url, groupIndividualLinks, linkSeparator, bulletImage, circleImage, squareImage, bapp.isLayingOutTables(), bapp.getVideoSourceHandlers());

		bapp.setLoadingStatus(STATUS.PARSING_CSS);

		// The document must be fully styled before the traversal, because the callback reads the
		// final style attributes.
		inlineCSS(doc, url);
		//add user agent style but let document directives override
		inlineUserAgentCSS(doc, url);

		NodeTraversor travel = new NodeTraversor(callback);
		bapp.setLoadingStatus(STATUS.PARSING_HTML);
		travel.traverse(doc);
		if(callback.fgColor != null) {
			fgColor = callback.fgColor;
		}
		if (callback.linkColor != null) {
			linkColor = callback.linkColor;
		}
		if (callback.bodyColor != null) {
			bodyColor = callback.bodyColor;
		}
		if (callback.baseURL != null) {
			baseURL = callback.baseURL;
		}
		bodyImg = callback.bodyImg;
		bodyBgposition = callback.bodyBgposition;
		bodyBgrepeat = callback.bodyBgrepeat;
		title = callback.title;
		refresh = callback.refresh;
		jumpToRow = callback.mainContentRow;
		accessNumLinks = callback.accessNumLinks;
		embeddedStream = callback.embeddedStream;
		if (refresh == null || refresh.trim().length()==0) {
			//use the response header only when the document gives no refresh
			refresh = refreshFromResponse;
		}
		icon = callback.icon;
		return callback.rows;
	}

	/**
	 * Loads the bundled user-agent.css on first use and runs it through the same preprocessing as
	 * page sheets, resolving its imports against the document location.
	 */
	private void inlineUserAgentCSS(Document doc, URL docLocation) {
		if (userAgentStyleRules == null) {
			userAgentStyleRules = getFileText("/com/valrotia/david/html/user-agent.css");
		}
		if (userAgentStyleRules != null) {
			processCSS(doc, preprocessCSS(docLocation, userAgentStyleRules), false);
		}
	}

	/**
	 * Reads a classpath resource line by line with the platform default charset, ending every line
	 * with "\n". Returns null after an IOException.
	 */
	private String getFileText(String fileName) {
		try {
			InputStream in = HTMLBreakdown.class.getResourceAsStream(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuffer contents = new StringBuffer();
			String line = reader.readLine();
			while(line != null) {
				contents.append(line).append("\n");
				line = reader.readLine();
			}
			in.close();
			return contents.toString();
		} catch (IOException e) {
			debugOut("GETTING FILE "+fileName+": "+e);
		}
		return null;
	}

	/**
	 * Falls back to jsoup's normal parse of the response when the text conversion returns null.
	 */
	private Document convertXMLToHTML(URL url, Response response) throws IOException {
		Document doc = convertXMLToHTML(url, response.body());
		if (doc == null) {
			doc = response.parse();
		}
		return doc;
	}

	/**
	 * RSS content comes back from RSSBreakdown as HTML; other XML returns null there and is parsed
	 * by jsoup's HTML parser directly; a null page gives a null document.
	 */
	Document convertXMLToHTML(URL url, String page) throws IOException {
		Document doc;
		String xmlAsHTML = rss.convertXMLToHTML(url, page); //check if is RSS
		if (xmlAsHTML != null) {
			doc = Jsoup.parse(xmlAsHTML);
		} else if(page != null) {
			doc = Jsoup.parse(page); 
		} else {
			doc = null;
		}
		return doc;
	}
	/**
	 * Parses the stream with charset detection left to jsoup, then runs the callback without
	 * applying any CSS or updating the loading status. refresh, jumpToRow, accessNumLinks and
	 * embeddedStream keep the values from earlier calls.
	 */
	public List<HTMLRow> getRows(URL url, InputStream stream) throws IOException {
		HTMLParserCallback callback = new HTMLParserCallback(url, groupIndividualLinks, linkSeparator, bulletImage, circleImage, squareImage, bapp.isLayingOutTables(), bapp.getVideoSourceHandlers());

		Document doc = Jsoup.parse(stream, null, url.toString());
		NodeTraversor travel = new NodeTraversor(callback);
		travel.traverse(doc);

		if(callback.fgColor != null) {
			fgColor = callback.fgColor;
		}
		if (callback.linkColor != null) {
			linkColor = callback.linkColor;
		}
		if (callback.bodyColor != null) {
			bodyColor = callback.bodyColor;
		}
		if (callback.baseURL != null) {
			baseURL = callback.baseURL;
		}
		bodyImg = callback.bodyImg;
		bodyBgposition = callback.bodyBgposition;
		bodyBgrepeat = callback.bodyBgrepeat;
		title = callback.title;
		icon = callback.icon;
		return callback.rows;
	}

	/**
	 * A progress marked complete tells renderRow to build this row from its first chunk in a new
	 * row view.
	 */
	public RenderProgress renderRow(URL url, Map<String,FontInfo> fontInfos, BView parent, List<HTMLRow> allRows, int rowIndex, int maxX, boolean ignoreWrap, int align) {
		RenderProgress progress = new RenderProgress(url, fontInfos, parent, allRows, rowIndex, maxX, ignoreWrap, align);
		progress.isComplete = true;
		return renderRow(progress);
	}
	
	/**
	 * Child views are copied into a list before removal because removing them while indexing would
	 * shift the indices. Children are cleared depth first, and resources whose class name contains
	 * "Text" are removed explicitly before each view is cleared and detached.
	 */
	private void removeAllChildren(View v) {
		if (v == null) {
			return;
		}
		ArrayList<View> children = new ArrayList<View>();
		for(int i = 0; i < v.getChildCount(); i++) {
			children.add(v.getChild(i));
		}
		for(View c: children) {
			removeAllChildren(c);
			if (c.getResource() != null) {
				if (c.getResource().getClass().getName().contains("Text")) {
					c.getResource().remove();
				}
			}
			c.clearResource();
			c.remove();
		}
	}
	
	/**
	 * Both the request and the result of renderRow. Callers pass the row to draw; renderRow
	 * returns a new instance that is either finished or records where drawing stopped while an
	 * image was loading.
	 */
	public class RenderProgress {
		private URL urlBase;
		private Map<String,FontInfo> fontInfos;
		private BView parent;
		private List<HTMLRow> rows;
		/**
		 * Index into rows of the row being drawn.
		 */
		int rowIndex;
		private int maxX;
		private boolean ignoreWrap;
		/**
		 * As input, false makes renderRow tear down rowView and rebuild the row from its first
		 * chunk. As output, false means drawing stopped at restartChunk to wait for an image's
		 * size.
		 */
		public boolean isComplete;
		public BRowView rowView;
		public int nextRowY;
		/**
		 * Index of the chunk that was waiting when drawing stopped.
		 */
		public int restartChunk = 0;
		/**
		 * Horizontal position reached in the row when drawing stopped.
		 */
		public int innerX = 0;
		private int align;
		/**
		 * Progress of a table cell's inner row that stopped, with tableCellHeight holding the cell
		 * height already stacked above it.
		 */
		public RenderProgress tableCellProgress;
		public int tableCellHeight;

		public RenderProgress(URL urlBase, Map<String,FontInfo> fontInfos, BView parent, List<HTMLRow> rows, int rowIndex, int maxX, boolean ignoreWrap, int align) {
			this.urlBase = urlBase;
			this.fontInfos = fontInfos;
			this.parent = parent;
			this.rows= rows;
			this.rowIndex= rowIndex;
			this.maxX= maxX;
			this.ignoreWrap= ignoreWrap;
			this.align = align;
		}
		@Override
		public String toString() {
			return "row:"+rowIndex+",col:"+restartChunk+"-x:"+innerX+",y:"+nextRowY+",h:"+tableCellHeight+"--"+tableCellProgress;
		}
	}

	/**
	 * Draws one row's chunks into a new BRowView and returns a new progress. Row backgrounds
	 * resolve against the progress's urlBase, which is copied into baseURL first. When the row
	 * overflows, the chunks that did not fit are inserted into the list as the next row, so
	 * callers iterating by index will reach them.
	 */
	public RenderProgress renderRow(RenderProgress createdInfo) {
		baseURL = createdInfo.urlBase;
		Map<String,FontInfo> fontInfos = createdInfo.fontInfos;
		BView parent = createdInfo.parent;
		List<HTMLRow> allRows = createdInfo.rows;
		int rowIndex = createdInfo.rowIndex;
		int maxX = createdInfo.maxX;
		boolean ignoreWrap = createdInfo.ignoreWrap;
		int align = createdInfo.align;
		
		RenderProgress progress = new RenderProgress(createdInfo.urlBase, fontInfos, parent, allRows, rowIndex, maxX, ignoreWrap, align);
		BRowView rowView;
		HTMLRow extraChunks = null;
		// Drawing does not pick up a stopped row where it left off: the partial view is removed,
		// restartChunk and the cell progress are reset, and the row is drawn again from chunk 0.
		if (!createdInfo.isComplete) {
			if (createdInfo.rowView != null) {
				removeAllChildren(createdInfo.rowView);
				createdInfo.rowView.remove();
			}
			createdInfo.rowView = null;
			createdInfo.restartChunk = 0;
			createdInfo.isComplete = true;
			createdInfo.tableCellProgress = null;
		}
		int x;
		if (createdInfo.isComplete) {
			// The row view starts at the parent's full width and 5 pixels high; adjustChunkInrow
			// raises its height and widens it as chunks are added.
			rowView = new BRowView(parent, 0, 0, parent.getWidth(), 5);
			rowView.rowIndex = rowIndex;
			x = 0;
		} else {
			rowView = createdInfo.rowView;
			x = createdInfo.innerX;
		}
		progress.isComplete = false;
		progress.rowView = rowView;

		HTMLRow row;
		
		// The row list stays locked while the row is read and while an overflow row is inserted
		// after it.
		synchronized (allRows) {
			row = allRows.get(rowIndex);
			// Column widths are computed once per table, before the first of its cells is drawn.
			if (row instanceof HTMLTableRow){
				//process cell spans to provide accurate rendering
				setTableWidths((HTMLTableRow)row, allRows, rowIndex, rowView.getWidth(), fontInfos);
			}
			HTMLChunk chunk;
			for(int chunkIndex = createdInfo.restartChunk; chunkIndex < row.getHTMLChunks().size(); chunkIndex++) {
				chunk = row.getHTMLChunks().get(chunkIndex);
				// Becomes negative once earlier chunks have pushed x past maxX.
				int remainingWidth = maxX - x;

				// In ordinary rows, once x passes maxX or one chunk has spilled, every later chunk
				// joins the overflow row in its original order, after any text remainder. Table
				// rows never spill.
				if (!(row instanceof HTMLTableRow) && ((x > maxX) || (extraChunks != null))) {
					extraChunks = addChunk(extraChunks, chunk, row);
					continue;
				} else if (extraChunks != null){
					debugOut("WRAPPING TABLE ROW ... PROBLEM!!!");
				}

				BView added = null;
				RenderResult result = null;
				switch(chunk.getType()) {
				// Table rows draw only TABLECELL chunks, whose nested rows hold the content; the
				// other chunk types are drawn only in ordinary rows.
				case TEXT:
					//ignore normal text outside table context
					if (!(row instanceof HTMLTableRow)){
						result = renderTextChunk(fontInfos, (HTMLTextChunk) chunk, rowView, remainingWidth, maxX);
					}
					break;
				case IMAGE:
					if (!(row instanceof HTMLTableRow)){
						result = renderImageChunk((HTMLImageChunk) chunk, rowView, x, remainingWidth, createdInfo.urlBase);
					}
					break;
				case FORM:
					if (!(row instanceof HTMLTableRow)){
						result = renderFormChunk(fontInfos, (HTMLFormField) chunk, rowView, x, remainingWidth, createdInfo.urlBase);
					}
					break;
				case TABLECELL:
					result = renderTableCellChunk(fontInfos, (HTMLTableCell) chunk, chunkIndex, row.getHTMLChunks().size(), x, rowView, createdInfo.urlBase, createdInfo.tableCellProgress);
					break;
				case HR:
					if (!(row instanceof HTMLTableRow)){
						result = renderHRChunk((HTMLHRChunk) chunk, rowView, x, remainingWidth);
					}
					break;
				default:
					break;
				}
				// A null result, such as a non-cell chunk in a table row, draws nothing; a debug
				// line is written unless the chunk is whitespace-only text.
				if (result == null) {
					if (!(chunk instanceof HTMLTextChunk) || chunk.toString().trim().length() != 0) {
						debugOut("UNKNOWN CHUNK TYPE??"+chunk.getType()+":"+chunk);
					}
					continue;
				}
				
				// Returns at once with the waiting chunk's index and x; for a cell, the inner
				// progress is kept as well. Views already added for earlier chunks stay in
				// rowView.
				if (result.isWaitforResource()) {
					if (chunk.getType().equals(HTMLChunk.ChunkType.TABLECELL)) {
						progress.restartChunk = chunkIndex;
						progress.tableCellProgress = result.tableCellProgress;
					} else {
						progress.restartChunk = chunkIndex;
					}
					progress.innerX = x;
					return progress;
				}
				added = result.view;
				// A view moves x by its own width; a result with no view, such as blank text,
				// moves x by result.width.
				x= adjustChunkInrow(rowView, x, added, result.width);
				if (result.remainingChunk != null) {
					if (row instanceof HTMLTableRow){
						debugOut("TABLE ROW WITH WRAP??? Not good");
					} else {
						extraChunks = addChunk(extraChunks, result.remainingChunk, row);
					}
				}
			}

			// The row background is applied only after all chunks have been placed.
			setRowBG(rowView, allRows, rowIndex);
			if (row instanceof HTMLTableRow) {
				// A table row taller than its cells raises the row height, and every BView child,
				// meaning each cell, is then stretched to that height so cell backgrounds line up.
				if (((HTMLTableRow)row).height > rowView.getHeight()) {
					debugOut("ROW increasing height from "+rowView.getHeight()+" to "+((HTMLTableRow)row).height);
					rowView.setSize(rowView.getWidth(), ((HTMLTableRow)row).height);
				}
				//stretch the cells to the full row height
				for(int i = 0; i < rowView.getChildCount(); i++) {
					View child = rowView.getChild(i);
					if (child instanceof BView) {
						child.setSize(child.getWidth(), rowView.getHeight());
					}
				}
			}

			//0 centers the row, 1 aligns it right
			if (align == 0) {
				// With a 640-pixel row and content ending at x=400, centering shifts the row by
				// 120 and right alignment shifts it by 240.
				rowView.setTranslation((rowView.getWidth()-x)/2, 0);
			} else if (align == 1) {
				rowView.setTranslation(rowView.getWidth()-x, 0);
			}
			
			// The chunks that did not fit leave this row and become the next one. A split text
			// chunk stays here with its shortened text; its remainder is a new chunk that was
			// never in this row.
			if (extraChunks != null) {
				row.getHTMLChunks().removeAll(extraChunks.getHTMLChunks());
				allRows.add(rowIndex+1, extraChunks);
			}
		}
		progress.isComplete = true;
		progress.rowView = rowView;
		return progress;
	}

	private void setRowBG(BRowView rowView, List<HTMLRow> allRows, int rowIndex) {
		rowView.setBG(allRows, rowIndex, baseURL);
	}

	/**
	 * Computes column widths for the whole table containing this row and stores a width on every
	 * cell. Returns null when the table's rows are already marked processed, which
	 * processTableWidths does for every row it reaches.
	 */
	private ArrayList<Integer> setTableWidths(HTMLTableRow htmlTableRow, List<HTMLRow> allRows, int rowIndex, int maxWidth, Map<String, FontInfo> fontInfos) {
		if (htmlTableRow.isWidthProcessed) {
			return null;
		}
		String tableid = htmlTableRow.tableid;
		int tableFirstRowIndex = findFirstTableRow(tableid, allRows, rowIndex);
		// Marks a column whose content could not be measured. It differs from -1, which means no
		// single-column cell has given the column a width yet.
		int unsetWidth = -1000;
		ArrayList<Integer> widths = calculateTableWidths(tableid, allRows, maxWidth, fontInfos, tableFirstRowIndex, unsetWidth);
		
		int cellWidthMax = calculateDistributedCellWidth(maxWidth, unsetWidth, widths);
		processTableWidths(allRows, tableFirstRowIndex, unsetWidth, widths, cellWidthMax, tableid, maxWidth);
		return widths;
	}

	/**
	 * Shares the width left over by measured columns among the unset ones: with maxWidth 600 and
	 * widths [200,-1000,-1], 400 pixels remain for 2 columns, so each gets 200. Widths of zero or
	 * less count as unset. If less than one pixel per unset column is left, each gets 20 pixels
	 * instead: maxWidth 300 and [250,100,-1] give 20.
	 */
	private int calculateDistributedCellWidth(int maxWidth, int unsetWidth, ArrayList<Integer> widths) {
		int knownWidth = maxWidth;
		int unsetCount = 0;
		for(Integer width : widths) {
			if (width == unsetWidth || width <= 0) {
				unsetCount++;
				continue;
			}
			knownWidth-=width;
		}
		if (knownWidth < unsetCount) {
			knownWidth = 20*unsetCount; //arbitrarily allow 20 pixels / unknown column
		}
		int cellWidthMax = 0;
		if (unsetCount > 0) {
			cellWidthMax = knownWidth/unsetCount;
		}
		return cellWidthMax;
	}

	/**
	 * Sets each cell's width to the sum of the columns it spans, with unset or negative columns
	 * taking cellWidthMax; a cell spanning every column takes maxWidth. With maxWidth 600 and
	 * widths [200,-1000,150], cellWidthMax is 250, so a two-column cell at column 0 gets 450 and a
	 * three-column cell gets 600.
	 */
	private void processTableWidths(List<HTMLRow> allRows, int tableFirstRowIndex, int unsetWidth, ArrayList<Integer> widths, int cellWidthMax, String tableid, int maxWidth) {
		debugOut(tableid+":"+widths+" : "+cellWidthMax);
		for(int x = tableFirstRowIndex; x < allRows.size() && allRows.get(x) instanceof HTMLTableRow; x++) {
			HTMLTableRow row = (HTMLTableRow) allRows.get(x);
			if (!tableIdsMatch(tableid, row.tableid)) {
				break;
			}
			List<HTMLChunk> chunks = row.getHTMLChunks();
			int widthIndex = 0;
			for(int i=0; i < chunks.size(); i++) {
				HTMLChunk chunk = chunks.get(i);
				if (chunk instanceof HTMLTableCell) {
					HTMLTableCell cell = (HTMLTableCell)chunk;
					int width = 0;
					if (cell.colSpan == widths.size()) {
						width = maxWidth;
					} else {
						for(int j=0; j < cell.colSpan; j++) {
							int w = widths.get(widthIndex+j);
							if (w == unsetWidth || w < 0) {
								w = cellWidthMax; //unknown sizes share the distributed width
							}
							width += w;
						}
					}
					cell.setCalculatedWidth(width);
					widthIndex+=cell.colSpan;
				}
			}
			row.isWidthProcessed = true;
		}
	}

	/**
	 * Scans the table's rows until a non-table row or a different tableid. Each cell moves the
	 * column index on by its colSpan, and new columns start at -1. Only single-column cells set
	 * widths, taking the largest value across rows. A column that once measured as unknown stays
	 * unsetWidth, and later rows skip it.
	 */
	private ArrayList<Integer> calculateTableWidths(String tableid, List<HTMLRow> allRows, int maxWidth, Map<String, FontInfo> fontInfos, int tableFirstRowIndex, int unsetWidth) {
		ArrayList<Integer> widths = new ArrayList<Integer>();
		for(int tableRowIndex = tableFirstRowIndex; tableRowIndex < allRows.size(); tableRowIndex++) {
			HTMLRow rowElement = allRows.get(tableRowIndex);
			if (!(rowElement instanceof HTMLTableRow)) {
				//END of table rows
				break;
			}
			HTMLTableRow row = (HTMLTableRow)rowElement;
			if (!tableIdsMatch(tableid, row.tableid)) {
				//END of table rows
				break;
			}

			List<HTMLChunk> chunks = row.getHTMLChunks();
			int widthIndex = 0;
			widths.ensureCapacity(chunks.size());
			for(int i=0; i < chunks.size(); i++) {
				HTMLChunk chunk = chunks.get(i);
				if (chunk instanceof HTMLTableCell) {
					HTMLTableCell cell = (HTMLTableCell)chunk;
					int columnStart = widthIndex;
					widthIndex+=cell.colSpan;
					while(widths.size() < widthIndex) {
						widths.add(-1);
					}
					if (cell.colSpan > 1) {
						continue; //TODO - handle these column spans after more discrete columns are known
					}
					if (widths.get(columnStart) == unsetWidth) {
						continue; //already known as unknown
					}
					if (cell.isWidthSpecified()) {
						// The cell's own width is resolved against maxWidth by HTMLTableCell.
						int widthExact = (cell.getWidth(maxWidth)/cell.colSpan);
						for(int k=0; k< cell.colSpan; k++) {
							widths.set(columnStart+k, Math.max(widths.get(columnStart+k), widthExact));
						}
					} else {
						//assess cell text to decide on widest columns
						int cellWidth = calculateCellWidth(cell, 200, maxWidth/(chunks.size()+(widthIndex-i-cell.colSpan)), unsetWidth, fontInfos);
						// Cells without a width are measured with at most 200 characters of text.
						// The width limit is maxWidth divided by the row's chunk count plus the
						// extra columns taken by earlier spans: 4 chunks in 800 pixels give 200.
						if (cellWidth == unsetWidth) {
							if (cell.colSpan <= 1) {
								widths.set(columnStart, unsetWidth);
							}
						} else {
							int widthExact = cellWidth/cell.colSpan;
							for(int k=0; k< cell.colSpan; k++) {
								widths.set(columnStart+k, Math.max(widths.get(columnStart+k), widthExact));
							}
						}
					}
				}
			}
		}
		return widths;
	}

	/**
	 * Two null ids match; a null id never matches a non-null one.
	 */
	private boolean tableIdsMatch(String tableid1, String tableid2) {
		if ((tableid1 == null && tableid2 == null) || ((tableid1 != null && tableid1.equals(tableid2)))) {
			return true;
		}
		return false;
	}

	/**
	 * Walks back while the previous row is a table row with the same id: if rows 3 to 7 belong to
	 * table t1, starting from 6 returns 3.
	 */
	private int findFirstTableRow(String tableid, List<HTMLRow> allRows, int rowIndex) {
		//find start of table
		int tableFirstRowIndex = rowIndex;
		while(tableFirstRowIndex > 0) {
			rowIndex=tableFirstRowIndex-1;
			HTMLRow rowElement = allRows.get(rowIndex);
			if (!(rowElement instanceof HTMLTableRow) || !tableIdsMatch(tableid,((HTMLTableRow)rowElement).tableid)) {
				break;
			}
			tableFirstRowIndex = rowIndex;
		}
		return tableFirstRowIndex;
	}

	/**
	 * Measures a cell's content width, or returns unsetWidth when it cannot be measured or exceeds
	 * maxWidth. If a nested table is found, its width decides the result at once, and no other
	 * inner row is measured. Setting up the nested table here stores its cell widths for this
	 * maxWidth and marks it processed, so a later render does not recompute them.
	 */
	private int calculateCellWidth(HTMLTableCell cell, int maxLength, int maxWidth, int unsetWidth, Map<String,FontInfo> fontInfos) {
		int cellWidth = -1;
		int badCount = 0;
		for(int i=0; i < cell.rows.size(); i++) {
			HTMLRow htmlRow = cell.rows.get(i);
			if (htmlRow instanceof HTMLTableRow) {
				//process cell spans to provide a best fit table within the cell
				ArrayList<Integer> widths = setTableWidths((HTMLTableRow)htmlRow, cell.rows, i, maxWidth, fontInfos);
				if (widths == null) {
					return unsetWidth; //unknown for now
				}
				int rowWidth = 0;
				int unknownCount = 0;
				for(Integer width : widths) {
					if (width == null || width == unsetWidth) {
						unknownCount++;
					} else {
						rowWidth += width;
					}
				}
				if (unknownCount > 0) {
					// Unknown nested columns either add 5 pixels each to the known total or, when
					// the known total leaves room, claim the whole limit: with maxWidth 200 and
					// widths [80,-1000], the result is 200.
					if (rowWidth > maxWidth-unknownCount) {
						rowWidth += unknownCount*5; //arbitrarily allow 5 pixels / unknown column
					} else {
						rowWidth = maxWidth;
					}
				}
				return rowWidth;
			}
			int calculatedRowWidth = 0;
			int textLength = 0;
			for(HTMLChunk chunk : htmlRow.getHTMLChunks()) {
				switch(chunk.getType()) {
				case TEXT:
					String text = ((HTMLTextChunk)chunk).text;
					if (text != null) {
						textLength+=text.length();
						// Text is counted across all chunks of one inner row, so a row holding
						// more than maxLength characters leaves the cell unmeasured.
						if (textLength > maxLength) {
							return unsetWidth;
						}
						calculatedRowWidth += measureTextWidth(getFontInfo(fontInfos,bapp.getFontString((HTMLTextChunk) chunk, getFontScale())),text);
					}
					break;
				case IMAGE:
					int width = ((HTMLImageChunk)chunk).width;
					if (width <= 0) {
						//unknown image size makes the cell width unknown
						badCount++;
					} else {
						calculatedRowWidth+=width;
					}
					break;
				case FORM:
					calculatedRowWidth += getFormFieldWidth((HTMLFormField)chunk, fontInfos);
					break;
				default:
					break;
				}
			}
			if (badCount > 0) {
				return unsetWidth;
			}
			// The widest inner row sets the cell width.
			cellWidth = Math.max(cellWidth, calculatedRowWidth); //force consistent cell width
			if (cellWidth > maxWidth) {
				return unsetWidth;
			}
		}
		if (cellWidth > maxWidth) {
			return unsetWidth;
		}
		return cellWidth;
	}

	/**
	 * Draws a cell as a BRowViewParent at x and renders each inner row into it with the cell's
	 * alignment, stacking them downward. Without its own width, a cell takes an equal share of the
	 * remaining row width times its colSpan: a 600-pixel row at x 200 with chunk 2 of 4 gives 200.
	 * If an inner row stops, a waiting result carries that row's progress and the height stacked
	 * so far.
	 */
	private RenderResult renderTableCellChunk(Map<String,FontInfo> fontInfos, HTMLTableCell tableCell, int chunkIndex, int totalChunks, int x, BView rowView, URL url, RenderProgress tableCellProgress) {
		int tableCellWidth = tableCell.getWidth(rowView.getWidth());
		if (tableCellWidth < 0) {
			tableCellWidth = (rowView.getWidth()-x)/(totalChunks-chunkIndex)*tableCell.colSpan;
			debugOut("!!!! default cell width "+tableCellWidth);
		}
		int align = tableCell.align;
		int yPos = 0;
		RenderProgress incompleteTableCell = null;
		BView cellView;
		int startRow = 0;
		if (tableCellProgress != null) {
			//resume an existing cell that was waiting on image resources
			cellView = tableCellProgress.parent;
			startRow = tableCellProgress.rowIndex;
			incompleteTableCell = tableCellProgress; 
			yPos = tableCellProgress.tableCellHeight;
		} else {
			cellView = BRowViewParent.newInstance(rowView, x, 0, tableCellWidth, rowView.getHeight()); 
			((BRowViewParent)cellView).setRowParentBG(baseURL, tableCell);
		}
		for(int rowIndex = startRow; rowIndex < tableCell.rows.size(); rowIndex++) {
			RenderProgress rendered;
			if (incompleteTableCell != null) {
				rendered = renderRow(incompleteTableCell);
				incompleteTableCell = null;
			} else {
				rendered= renderRow(url, fontInfos, cellView, tableCell.rows, rowIndex, cellView.getWidth(), false, align);
			}
			if (!rendered.isComplete) {
				RenderResult result = new RenderResult(cellView, null, true);
				rendered.tableCellHeight = yPos;
				result.tableCellProgress= rendered;
				return result;
			}

			BRowView tableView = rendered.rowView;
			if (tableView != null) {
				tableView.setLocation(tableView.getX(), yPos);
				yPos+=tableView.getHeight();
			} else {
				debugOut("No view for cell!");
			}
		}
		// The cell ends as tall as its stacked rows; adjustChunkInrow then raises the row height
		// to match.
		cellView.setSize(cellView.getWidth(), yPos);
		return new RenderResult(cellView, null, false);
	}

	/**
	 * Places an added view at x, raises the row to the view's height, widens the row when the view
	 * ends past its right edge, and returns x plus the view's width. With no view, x moves by a
	 * positive width only.
	 */
	private int adjustChunkInrow(BRowView rowView, int x, BView added, int width) {
		if (added == null) {
			//TODO increase text width before wrap till the max width is reached???
			return width > 0? x+width: x;
		}
		if (added.getHeight() > rowView.getHeight()) {
			rowView.setSize(rowView.getWidth(), added.getHeight());
		}
		int newX = x+positionChunkBView(added, rowView, x);
		if (added != null) {
			//widen the row to fit the chunk
			int right = added.getX()+added.getWidth();
			if (rowView != null && right > rowView.getWidth()) {
				rowView.setSize(right, rowView.getHeight());
			}
		}
		return newX;
	}
	
	/**
	 * Builds the control for one form field according to its lowercased type; maxX here receives
	 * the remaining width. A field wider than that width, padding included, is returned as the
	 * leftover chunk so it moves to the overflow row, but only when x > 0; at the start of a row
	 * it is always placed, so a wide field cannot move down forever. Hidden fields produce no view
	 * and leave x unchanged.
	 */
	private RenderResult renderFormChunk(Map<String, FontInfo> fontInfos, HTMLFormField chunk, BRowView rowView, int x, int maxX, URL url) {
		BView added = null;
		String t= chunk.type;
		if (t == null) {
			t = "";
		} else {
			t = t.toLowerCase();
		}
		if (t.equals("hidden")) {
			
		} else if ((t.equals("select-one") || t.equals("select-multiple")) && chunk instanceof HTMLFormSelect) {
			HTMLFormSelect select = (HTMLFormSelect)chunk;
			Color color = chunk.color;
			String font = bapp.getFontString(select, getFontScale());
			Dimension size = getSelectDimensions(select, fontInfos);
			int boxWidth = size.width;
			int boxHeight = size.height;
			//TODO determine actual width in the theme
			if (x > 0 && FormSelect.getWidth(boxWidth, bapp.getTheme()) > maxX) {
				return new RenderResult(null, chunk, false);
			}
			FormSelect selectField = new FormSelect(select.getFormActionSpec(), select.name, rowView, 0, 0, boxWidth, boxHeight);
			selectField.setAction(select);
			selectField.updateSelect(select.valuesDisplays, select.selectedIndices, color, font);
			added = selectField;
		} else if (t.equals("button") || t.equals("submit") || t.equals("reset")) {
			HTMLFormInput input = (HTMLFormInput)chunk;
			String s= input.getAttribute("value");
			if (s == null) {
				s = t;
			}
			Color color = chunk.color;
			String font = bapp.getFontString(input, getFontScale());
			Dimension size = getButtonDimensions(input, fontInfos);
			int boxWidth = size.width;
			int boxHeight = size.height;
			//TODO determine actual width in the theme
			if (x > 0 && FormButton.getWidth(boxWidth, bapp.getTheme()) > maxX) {
				return new RenderResult(null, chunk, false);
			}
			FormButton button = new FormButton(input.getFormActionSpec(), input.name, rowView, 0, 0, boxWidth, boxHeight);
			button.setAction(input);
			button.updateButton(s, color, font);
			added = button;
		} else if (t.equals("checkbox") || t.equals("radio")) {
			HTMLFormInput input = (HTMLFormInput)chunk;
			boolean checked = false;
			if (input.getAttribute("checked") != null) {
				checked = true;
			}
			Color color = chunk.color;
			String font = bapp.getFontString(input, getFontScale());
			int boxSize = 20;
			//TODO determine actual width in the theme
			if (x > 0 && boxSize > maxX) {
				return new RenderResult(null, chunk, false);
			}
			FormCheck radio = new FormCheck(t.equals("checkbox"), input.getFormActionSpec(), input.name, rowView, 0, 0, boxSize, boxSize);
			radio.setAction(input);
			radio.updateCheck(t, checked, color, font);
			added = radio;
		} else if(t.equals("textarea") && chunk instanceof HTMLFormTextarea) {
			HTMLFormTextarea input = (HTMLFormTextarea)chunk;
			String s = input.contents == null?"":input.contents;
			Color color = chunk.color;
			String font = bapp.getFontString(input, getFontScale());
			Dimension size = getTextAreaDimensions(input, fontInfos);
			int boxWidth = size.width;
			int boxHeight = size.height;
			//TODO determine actual width in the theme
			if (x > 0 && FormInput.getWidth(boxWidth, bapp.getTheme()) > maxX) {
				return new RenderResult(null, chunk, false);
			}
			FormInput textarea = new FormInput(input.getFormActionSpec(), input.name, rowView, 0, 0, boxWidth, boxHeight);
			textarea.setAction(input);
			textarea.updateTextarea(s, color, font);
			added = textarea;
			//TODO add a scroller because a new view is created when text changes?
		} else if (t.equals("image")) {
			HTMLFormInput input = (HTMLFormInput)chunk;
			Dimension size = getImageDimensions(input);
			int imageHeight = size.height;
			int imageWidth = size.width;
			//TODO determine actual width in the theme
			if (x > 0 && FormImage.getWidth(imageWidth, bapp.getTheme()) > maxX) {
				return new RenderResult(null, chunk, false);
			}
			FormImage imageInput = new FormImage(((HTMLFormInput)chunk).getFormActionSpec(), ((HTMLFormInput)chunk).name, rowView, 0, 0, imageWidth, imageHeight);
			imageInput.setAction(((HTMLFormInput)chunk));
			String src = ((HTMLFormInput)chunk).getAttribute("src");
			imageInput.updateImage(((HTMLFormInput)chunk).getAttribute("value"), url, src);
			added = imageInput;
		} else {
			// Every type not handled above, such as text or password, becomes a FormInput, and the
			// type is passed on to updateText.
			HTMLFormInput input = (HTMLFormInput)chunk;
			String s = input.getAttribute("value");
			if (s == null) {
				s = "";
			}
			Color color = chunk.color;
			String font = bapp.getFontString(input, getFontScale());
			Dimension size = getInputDimensions(input, fontInfos);
			int boxWidth = size.width;
			int boxHeight = size.height;
			//TODO determine actual width in the theme
			if (x > 0 && FormInput.getWidth(boxWidth, bapp.getTheme()) > maxX) {
				return new RenderResult(null, chunk, false);
			}
			debugOut("render text input "+input.name);
			FormInput textInput = new FormInput(input.getFormActionSpec(), input.name, rowView, 0, 0, boxWidth, boxHeight);
			textInput.setAction(input);
			textInput.updateText(t, s, color, font);
			added = textInput;
		}
		// Disabled fields still render, but cannot take focus and are drawn half transparent.
		if (chunk.disabled && added != null) {
			//grey out input as per actual browser behaviour
			added.setFocusable(false);
			added.setTransparency(0.5f);
		}
		return new RenderResult(added, null, false);
	}

	/**
	 * The size attribute gives the width in characters, default 20; a value that does not parse is
	 * ignored. With font info, the width is that many advances of 'X'; without it, 15 pixels per
	 * character and 15 high, so 20 characters give 300x15.
	 */
	private Dimension getInputDimensions(HTMLFormInput chunk, Map<String, FontInfo> fontInfos) {
		FontInfo fontInfo = fontInfos.get(bapp.getFontString(chunk, getFontScale()));
		String size = chunk.getAttribute("size");
		int nchars = 20;
		if (size != null) {
			try {
				nchars = Integer.parseInt(size);
			} catch (Exception ex) {}
		}
		int h= 15, w = nchars*h;
		if (fontInfo != null) {
			w = (int)(fontInfo.getGlyphInfo('X').getAdvance()*nchars);
			h= (int)fontInfo.getHeight();
		}
		return new Dimension(w, h);
	}
	/**
	 * Takes the width and height attributes first, then pixel sizes from the inline style, and
	 * finally 75x50 for anything still unknown.
	 */
	private Dimension getImageDimensions(HTMLFormInput chunk) {
		int height = -1;
		int width = -1;
		try {
			width=Integer.parseInt((chunk.getAttribute("width")));
		} catch (Exception e) {}
		try {
			height=Integer.parseInt((chunk.getAttribute("height")));
		} catch (Exception e) {}
		if (width < 0) {
			//read in pixels only
			width = getStyleSize(chunk.getAttribute("style"), "width");
		}
		if (height < 0) {
			//read in pixels only
			height = getStyleSize(chunk.getAttribute("style"), "height");
		}
		if (width < 0) {
			width = 75;
		}
		if (height < 0) {
			height = 50;
		}
		return new Dimension(width, height);
	}
	/**
	 * Returns -1 when the property is missing or HTMLParserCallback cannot read it as a length.
	 */
	private int getStyleSize(String styles, String styleName) {
		String value = getStyleValue(styles, styleName);
		if (value != null) {
			Integer size = HTMLParserCallback.getCSSLength(value);
			if (size != null) {
				return size.intValue();
			}
		}
		return -1;
	}
	private String getStyleValue(String styles, String styleName) {
		return HTMLParserCallback.getStyleValue(styles, styleName);
	}
	/**
	 * The width is the measured width of the option text with the most characters, and the height
	 * is one line of the font.
	 */
	private Dimension getSelectDimensions(HTMLFormSelect chunk, Map<String, FontInfo> fontInfos) {
		FontInfo fontInfo = fontInfos.get(bapp.getFontString(chunk, getFontScale()));
		int w= 0, h= 0;
		String text = "";
		for(String s : chunk.valuesDisplays.values()) {
			if (s.length() > text.length()){
				text = s;
			}
		}
		w = measureTextWidth(fontInfo, text);
		h= (int)fontInfo.getHeight();
		return new Dimension(w, h);
	}
	/**
	 * Sizes a button label: the value attribute, or the type name when there is none. Without font
	 * info the height is 10.
	 */
	private Dimension getButtonDimensions(HTMLFormInput chunk, Map<String, FontInfo> fontInfos) {
		String text = chunk.getAttribute("value");
		if (text == null) {
			text = chunk.type;
		}
		FontInfo fontInfo = fontInfos.get(bapp.getFontString(chunk, getFontScale()));
		//TODO determine actual padding in the theme
		int w = measureTextWidth(fontInfo, text);
		int h = 10;
		if (fontInfo != null) {
			h= (int)fontInfo.getHeight();
		}
		return new Dimension(w, h);
	}
	/**
	 * Columns times the advance of 'X' give the width, and rows times the line height give the
	 * height, each defaulting to 20: 40 columns and 3 rows with a 10-pixel advance and an 18-pixel
	 * line give 400x54.
	 */
	private Dimension getTextAreaDimensions(HTMLFormTextarea chunk, Map<String, FontInfo> fontInfos) {
		FontInfo fontInfo = fontInfos.get(bapp.getFontString(chunk, getFontScale()));
		int colSize = 20;
		String size = chunk.getCols();
		if (size != null) {
			try {
				colSize = Integer.parseInt(size);
			} catch (Exception ex) {}
		}
		int w = (int)(colSize*fontInfo.getGlyphInfo('X').getAdvance());
		int h= (int)fontInfo.getHeight();
		size = chunk.getRows();
		colSize = 20;
		if (size != null) {
			try {
				colSize = Integer.parseInt(size);
			} catch (Exception ex) {}
		}
		h = (int)(fontInfo.getHeight()*colSize);
		return new Dimension(w, h);
	}

	/**
	 * Returns the width a form field will take, theme padding included, for column measuring; it
	 * uses the same sizing helpers as renderFormChunk. Hidden fields count as 0.
	 */
	private int getFormFieldWidth(HTMLFormField chunk, Map<String, FontInfo> fontInfos) {
		int formFieldWidth = 0;
		String t= chunk.type;
		if (t == null) {
			t= "";
		}
		if (t.equals("textarea")) {
			HTMLFormTextarea input = (HTMLFormTextarea)chunk;
			Dimension size = getTextAreaDimensions(input, fontInfos);
			formFieldWidth = size.width;
			//TODO determine actual padding in the theme
			formFieldWidth = FormInput.getWidth(formFieldWidth, bapp.getTheme());
		} else if (t.equals("checkbox") || t.equals("radio")) {
			formFieldWidth = 20;
			//TODO determine actual width in the theme
			formFieldWidth = FormCheck.getWidth(formFieldWidth, bapp.getTheme(), t.equals("checkbox"));
		} else if (t.equals("button") || t.equals("submit") || t.equals("reset")) {
			Dimension size = getButtonDimensions((HTMLFormInput)chunk, fontInfos);
			formFieldWidth = size.width;
			//TODO determine actual padding in the theme
			formFieldWidth = FormButton.getWidth(formFieldWidth, bapp.getTheme());
		} else if (t.equals("select-one") || t.equals("select-multiple")) {
			Dimension size = getSelectDimensions((HTMLFormSelect)chunk, fontInfos);
			formFieldWidth = size.width;
			//TODO determine actual padding in the theme
			formFieldWidth = FormSelect.getWidth(formFieldWidth, bapp.getTheme());
		} else if (t.equals("image")) {
			Dimension size = getImageDimensions((HTMLFormInput)chunk);
			formFieldWidth = size.width;
			formFieldWidth = FormImage.getWidth(formFieldWidth, bapp.getTheme());
		} else if (t.equals("hidden")) {
			//ignore hidden
		} else {
			//text etc
			Dimension size = getInputDimensions((HTMLFormInput)chunk, fontInfos);
			formFieldWidth = size.width;
			//TODO determine actual padding in the theme
			formFieldWidth = FormInput.getWidth(formFieldWidth, bapp.getTheme());
		}
		return formFieldWidth;
	}

	/**
	 * The overflow row is created on first use and copies the alignment and background settings,
	 * so the continuation looks like the row it came from.
	 */
	private HTMLRow addChunk(HTMLRow extraChunks, HTMLChunk chunk, HTMLRow row) {
		if (extraChunks == null) {
			extraChunks = new HTMLRow();
			extraChunks.align = row.align;
			extraChunks.bg = row.bg;
			extraChunks.bgcolor = row.bgcolor;
		}
		extraChunks.add(chunk);
		return extraChunks;
	}
	/**
	 * Keeps the view's vertical position and returns its width, which adjustChunkInrow adds to x.
	 */
	private int positionChunkBView(BView c, BView rowView, int x) {
		c.setLocation(x, c.getY());

		x = c.getWidth();
		return x;
	}
	/**
	 * Draws as much of the text as fits in the remaining width; a result of 0 for non-empty text
	 * moves the whole chunk to the next row. Otherwise the chunk's text is cut in place to the
	 * drawn part, and the rest becomes a new chunk. Whitespace-only text draws no view but still
	 * returns its width so x advances.
	 */
	private RenderResult renderTextChunk(Map<String, FontInfo> fontInfos, HTMLTextChunk chunk, BView rowView, int remainingWidth, int maxWidth) {
		FontInfo fontInfo = getFontInfo(fontInfos, bapp.getFontString(chunk, getFontScale()));
		int length = renderableTextEnd(chunk.text, fontInfo, remainingWidth, maxWidth);
		if (length <= 0 && (chunk.text.length() > 0)) {
			//remainingWidth, maxX wouldn't fit this chunk at all
			return new RenderResult(null, chunk, false);
		}
		//else get the remaining susbset of this text
		HTMLStyleChunk remaining = null;
		if (length < chunk.text.length()) {
			remaining= getRemainingTextChunk(length, chunk);
		}
		String render = getRenderText(chunk.text, length);
		// The chunk keeps only the drawn part, so the original chunk stays in this row while the
		// remainder chunk goes to the overflow row.
		chunk.text = render;

		String fixedForRendering = fixTextForRendering(render);

		int width = measureTextWidth(fontInfo, fixedForRendering);

		BView added = null;
		if (render != null && render.trim().length() > 0) {
			int height = 10;
			if (fontInfo != null) {
				height = (int)fontInfo.getHeight();
			}
			Color color = chunk.color;
			//RENDER THE REAL TEXT
			if (isButtonText(chunk.link)) {
				// Button links use the chunk's color or fgColor. Ordinary links keep their own
				// color only when isLocalColor is set, and use linkColor otherwise; other text
				// without a color uses fgColor.
				if (chunk.color == null) {
					color = fgColor;
				}
				added = newButtonTextBView(rowView, fixedForRendering, bapp.getFontString(chunk,getFontScale()), color, width, height);
			} else {
				if (chunk.link != null) {
					if (chunk.isLocalColor && chunk.color != null) {
						color = chunk.color;
					} else {
						color = linkColor;
					}
				} else if (chunk.color == null) {
					color = fgColor;
				}
				added = newTextBView(rowView, fixedForRendering, bapp.getFontString(chunk,getFontScale()), color, chunk.bgcolor, chunk.bgposition, chunk.bgrepeat, chunk.bg, width, height);
			}
			if (chunk.link != null) {
				addLinkView(added, color, chunk.link);
			}
			return new RenderResult(added, remaining, false);
		} else {
			return new RenderResult(null, remaining, false, width);
		}
	}

	/**
	 * Returns the text unchanged if UnicodeHelper throws anything, including linkage errors.
	 */
	public static String fixTextForRendering(String render) {
		try {
			return UnicodeHelper.fixTextForRendering(render);
		} catch (Throwable th) {
			return render;
		}
	}

	private float getFontScale() {
		return bapp.getFontScale();
	}

	/**
	 * Draws a raised button: the outer view is 4 pixels larger than the text, a black shadow sits
	 * 2 pixels down and right at 0.85 transparency, a light grey face at 0.75 covers the top left,
	 * and the text is inset 2 pixels.
	 */
	private BView newButtonTextBView(BView rowView, String s, String localFont, Color color, int width, int height) {
		BView p = new BView(rowView, 0, 0, width+4, height+4);
		BView c = new BView(p, 2, 2, width+2, height+2);
		c.setResource(Color.black);
		c.setTransparency(0.85f);
		BView b = new BView(p, 0, 0, width+2, height+2);
		b.setResource(new Color(200, 200, 200));
		b.setTransparency(0.75f);
		if (localFont != null) {
			BView v = new BView(p, 2, 2, width, height);
			v.setResource(v.createText(localFont, color, s), 1);
		}
		return p;
	}

	/**
	 * Link targets starting with "BUTTON:" are drawn as buttons rather than as colored link text.
	 */
	private boolean isButtonText(String url) {
		return url != null && url.startsWith("BUTTON:");
	}

	/**
	 * Lays a BLinkView over the whole view, with only the first of its three colors set.
	 */
	private void addLinkView(BView c, Color color, String v) {
		Color[] colors = new Color[]{
				color, null, null
		};
		new BLinkView(v, colors, c, 0, 0, c.getWidth(), c.getHeight());
	}

	/**
	 * An image wider than the remaining width moves to the next row unless it is at the row start.
	 * A missing dimension is filled from the cache: a Boolean entry gives the default size; a
	 * Dimension keeps the aspect ratio, so a given width of 200 on a 400x300 image gives height
	 * 150; any other entry gives the default size plus alt text, with a String detail appended in
	 * brackets, as the content.
	 */
	private RenderResult renderImageChunk(HTMLImageChunk chunk, BView rowView, int x, int remainingWidth, URL url) {
		if (chunk.width > remainingWidth && !(x <= 0)) {
			//won't fit this chunk in this row
			return new RenderResult(null, chunk, false);
		}
		Object resource= null;
		if (chunk.width < 0 || chunk.height < 0) {
			Object cachedResource = getResourceDetail(chunk.src);
			if (cachedResource != null) {
				if (cachedResource instanceof Boolean) {
					if (chunk.width < 0) {
						chunk.width = DEFAULT_IMAGE_WIDTH;
					}
					if (chunk.height < 0) {
						chunk.height = DEFAULT_IMAGE_HEIGHT;
					}
				} else if (cachedResource instanceof Dimension) {
					//keep the aspect ratio of the known image size
					Dimension resourceDimension = (Dimension) cachedResource;
					if ((chunk.width >= 0)) {
						chunk.height = resourceDimension.height * chunk.width/resourceDimension.width;
					} else if (chunk.height >= 0) {
						chunk.width = resourceDimension.width * chunk.height/resourceDimension.height;
					} else {
						chunk.width = resourceDimension.width;
						chunk.height = resourceDimension.height;
					}
				} else {
					if (chunk.width < 0) {
						chunk.width = DEFAULT_IMAGE_WIDTH;
					}
					if (chunk.height < 0) {
						chunk.height = DEFAULT_IMAGE_HEIGHT;
					}
					if (chunk.alt != null && chunk.alt.trim().length() > 0) {
						if (cachedResource instanceof String) {
							resource = chunk.alt+" ["+cachedResource+"]";
						} else {
							resource = chunk.alt;
						}
					} else {
						resource= cachedResource;
					}
				}
				
			}
		}
		BView added = newImageBView(rowView, chunk.src, chunk.width, chunk.height, chunk, resource, url);
		if (added != null && chunk.link != null) {
			addLinkView(added, null, chunk.link);
		}
		// A null view means the row must wait for the image's size, so the result is marked as
		// waiting.
		return new RenderResult(added, null, added==null);
	}
	/**
	 * The blocking handler is used when the row has stopped to wait for this image's size.
	 */
	private IHmeEventHandler createImageStreamHandler(BView rowView, HTMLImageChunk chunk, URL url) {
		return new BlockingInlineImageResourceHandler(this, chunk, rowView, url);
	}
	/**
	 * Failure text is drawn in red with the default 10-point font.
	 */
	Resource createErrorTextResource(BView v, String text) {
		debugOut("ERROR TEXT:"+text);
		return v.createText("default-10.font", Color.red, text);
	}
	/**
	 * Asks the current screen to resume drawing; does nothing when that screen is not a WebScreen.
	 */
	protected void continueRender() {
		if (bapp.getCurrentScreen() != null && bapp.getCurrentScreen() instanceof WebScreen) {
			((WebScreen)bapp.getCurrentScreen()).continueRender();
		}
	}

	private RenderResult renderHRChunk(HTMLHRChunk chunk, BView rowView, int x, int remainingWidth) {
		debugOut("hr("+chunk.percent+"%"+chunk.width+"x"+chunk.height+") ");
		BView added = null;
		added = newHRBView(rowView, chunk.percent, chunk.width, chunk.height);
		return new RenderResult(added, null, false);
	}

	/**
	 * Builds layered views for a text run. With a background color, the outer view holds the
	 * color, an optional image layer, and a top view for the text. With only an image, the image
	 * goes on the outer view and the text on a child, unless the image setup throws, in which case
	 * the text goes on the outer view. The outer view is returned.
	 */
	private BView newTextBView(BView rowView, String s, Object localFont, Color color, Color bgColor, int bgPos, int bgRepeat, String bgURL, int width, int height) {
		//TODO set rowView alignment before wrap for alignment
		BView v = new BView(rowView, 0, 0, width, height);
		BView result = v;
		if (bgColor != null) {
			v.setResource(bgColor);

			if (bgURL != null) {
				try {
					BView c = new BView(v, 0, 0, width, height);
					setupInlineBackground(c, baseURL, bgURL, bgPos, bgRepeat);
				} catch (Exception badColor) {
					debugOut("!!! bg url over color for "+s+" : "+badColor);
				}
			}
			BView a = new BView(v, 0, 0, width, height);
			v= a;
		} else if (bgURL != null) {
			try {
				setupInlineBackground(v, baseURL, bgURL, bgPos, bgRepeat);
				BView iv = new BView(v, 0, 0, width, height);
				v = iv;
			} catch (Exception badColor) {
				debugOut("!!! bg url for "+s+" : "+badColor);
			}
		}

		if (localFont != null) {
			v.setResource(v.createText(localFont, color, s), 1);
		}
		return result;
	}
	
	/**
	 * Resolves the image against baseURL and sets it as the view's resource. A cache entry that is
	 * missing or Boolean means the size is not known yet, so a handler adjusts the background once
	 * it arrives. A Dimension adjusts it now. Any other entry marks a known failure, and the view
	 * gets no background.
	 */
	public static void setupInlineBackground(BView view, URL baseURL, String bgURL, int bgPos, int bgRepeat) {
		URL url = URLConnectionHandler.getURL(baseURL, bgURL);
		int flags = BRowBGView.getResourceFlags(bgURL, bgRepeat, bgPos);
		String urlString = url.toString();
		Resource bgRes = view.getResource(((WebBrowserApp)view.getBApp()).connect.getFixedImageResourceSrc(urlString, baseURL));
		Object cached = ((WebBrowserApp)view.getBApp()).getResourceCache(url.toString());
		if (cached == null || cached instanceof Boolean) {
			bgRes.addHandler(new InlineBackgroundResourceHandler(view, url, bgRes,bgRepeat, bgPos));
		} else if (cached instanceof Dimension) {
			Dimension size = (Dimension) cached;
			InlineBackgroundResourceHandler.adjustInlineBackgroundResource(view, bgRes, bgRepeat, bgPos, size.width, size.height);
		} else {
			//known error for this background
			return;
		}
		view.setResource(bgRes, flags);
	}

	/**
	 * A percentage takes that share of the row width, so 50 on a 640-pixel row gives 320;
	 * otherwise a positive width is used, or else the full row. The height defaults to 5 pixels.
	 */
	private BView newHRBView(BView rowView, float percent, int width, int height) {
		if (percent > 0) {
			width = (int) (rowView.getWidth()*(percent/100));
		} else if (width <= 0) {
			width = rowView.getWidth();
		}
		if (height <= 0) {
			height = 5;
		}
		BView v = new BView(rowView, 0, 0, width, height);
		//TODO get color from CSS
		v.setResource(Color.lightGray);
		return v;
	}

	/**
	 * Creates the view for an image. Returns null while the row has to wait
	 * for an image resource whose size is still unknown.
	 */
	private BView newImageBView(BView rowView, String src, int imageWidth, int imageHeight, HTMLImageChunk chunk, Object imageDetails, URL url) {
		// When either size is unknown, the view uses the full row width or a height of 100 while
		// the image loads.
		boolean needResize = false;
		if (imageWidth < 0 || imageHeight < 0) {
			needResize = true;
			//use this temporarily to finish parsing and formatting while we retrieve the image
			if (imageWidth < 0) {
				imageWidth = rowView.getWidth();
			}
			if (imageHeight < 0) {
				imageHeight = 100;
			}
		}
		Resource resource = null;
		if (imageDetails == null && src != null) {
			// A saved resource means this call retries the image the row stopped for: the resource
			// is requested again, the saved one is cleared, and the view is created without
			// waiting again.
			if (waitingOnImageResource != null) {
				debugOut("newImageBView USED SAVED RESOURCE");
				resource = getImageResource(rowView.getBApp(), src, url);
				waitingOnImageResource = null;
			} else {
				//use original resource
				resource = getImageResource(rowView.getBApp(), src, url);
				// For an unknown size, the resource is saved, the cache is marked Boolean.TRUE so
				// later lookups use default sizes, and a blocking handler is attached; returning
				// null stops the row. A known size instead gets an asynchronous handler and a view
				// right away.
				if (needResize) {
					if (waitingOnImageResource != null) {
						debugOut("!!!!!PROBLEM! waiting on two resources at once!!!");
					}
					debugOut("newImageBView SAVE RESOURCE "+resource.getID()+":"+src);
					waitingOnImageResource = resource;
					putResourceDetail(chunk.src, Boolean.TRUE);
					resource.addHandler(createImageStreamHandler(rowView, chunk, url));
					return null; //not ready yet
				}
				debugOut("newImageBView SAVE RESOURCE (Async) "+resource.getID()+":"+src);
				resource.addHandler(new AsynchronousInlineImageResourceHandler(this, chunk, rowView, url));
			}
		}
		BView added = new BView(rowView, 0, 0, imageWidth, imageHeight);
		// A Resource is used as is, a String becomes red failure text, and any other object is
		// turned into a resource by the view.
		if (imageDetails != null) {
			//could be an actual resource OR a string describing the image!!!
			if (imageDetails instanceof Resource) {
				//it is a save resource reference
			} else if (imageDetails instanceof String) {
				imageDetails = createErrorTextResource(added, (String) imageDetails);
			} else {
				imageDetails = added.getResource(imageDetails);
			}
			added.setResource(imageDetails, 16657);
		} else if (src != null) {
			debugOut("newImageBView ("+imageWidth+"x"+imageHeight+") SET IMAGE RESOURCE should be "+src);
			added.setResource(resource, 16384);
		}
		return added;
	}

	Resource getImageResource(BApplication app, String src, URL url) {
		WebBrowserApp wapp = (WebBrowserApp)app.getApp();

		if (src != null) {
			if (src.toUpperCase().equals("@VIDEO")) {
				src = bapp.getContext().getBaseURI().toString()+"film.png";
			} else if(src.toUpperCase().equals("@AUDIO")) {
				src = bapp.getContext().getBaseURI().toString()+"headphone.png";		
			} else if(src.startsWith("@")) {
				if (src.toLowerCase().contains("youtu")) {
					src = bapp.getContext().getBaseURI().toString()+"youtube.png";		
				} else if(src.toLowerCase().contains("vimeo")) {
					src = bapp.getContext().getBaseURI().toString()+"vimeo.png";		
				} else {
					src = bapp.getContext().getBaseURI().toString()+"film.png";
				}
			}
		}

		//get the set resource
		if (app.getApp().getResources().get(wapp.connect.getFixedImageResourceSrc(src, url)) != null) {
			return app.getResource(wapp.connect.getFixedImageResourceSrc(src, url));
		}
		//try parsing mime type from the URL
		String type = src;
		int nameIndex = type.indexOf('?');
		if (nameIndex> 0) {
			type = type.substring(0,nameIndex);
		}
		nameIndex = type.lastIndexOf("/");
		if (nameIndex> 0) {
			type = type.substring(nameIndex);
		}
		type = HttpURLConnection.guessContentTypeFromName(type);
		if (type == null || !type.startsWith("image/")) {
			type = "image/png";
		}
		TeDict cookies = null;
		try {
			// The stream is opened for the resolved URL with its cookies; if resolving fails, it
			// is opened for the raw source instead.
			URL u = URLConnectionHandler.getURL(url, src);
			cookies = wapp.getCookieTeDict(u, url);
			return app.createStream(wapp.connect.getFixedImageResourceSrc(u.toString(), url), type, true, cookies);
		} catch (Exception badurl) {
			//fall back to the unresolved source
		}

		return app.createStream(wapp.connect.getFixedImageResourceSrc(src, url), type, true, cookies);
	}

	private FontInfo getFontInfo(Map<String, FontInfo> fontInfo, String font) {
		return fontInfo.get(font);
	}

	private String getRenderText(String text, int length) {
		return text.substring(0, length);
	}

	/**
	 * The remainder keeps the font, colors, background and link, and is marked as wrapped.
	 */
	private HTMLStyleChunk getRemainingTextChunk(int length,
			HTMLTextChunk chunk) {
		return new HTMLTextChunk(chunk.text.substring(length), chunk.font, chunk.isBold, chunk.isItalic, chunk.fontSize, chunk.color, chunk.bgcolor, chunk.bgposition, chunk.bgrepeat, chunk.bg, chunk.link, true/*wasAutowrapped*/, chunk.isLocalColor);
	}

	/**
	 * Returns how many leading characters to draw in remainingWidth. Widths under 10 are raised to
	 * 20, and without font info the whole text is returned. The end moves back one character at a
	 * time, halving while the text is more than four times too wide, so the result can be shorter
	 * than the longest prefix that fits. It then backs up to just after a space, hyphen, period or
	 * slash: "one two three" fitting 9 characters gives 8, "one two ".
	 */
	private int renderableTextEnd(String text, FontInfo info, int remainingWidth, int maxWidth) {
		if (remainingWidth < 10) {
			//enforce a minimum width
			remainingWidth = 20;
		}
		if (info == null) {
			return text.length();
		}
		int width = measureTextWidth(info, text);
		if (width <= remainingWidth) {
			return text.length();
		}
		
		int end = text.length()-1;
		width = measureTextWidth(info, text.substring(0, end));
		while(width > remainingWidth) {
			//jump in progressively large steps
			if (width > 4*remainingWidth) {
				end = end/2;
			}
			end--;
			width = measureTextWidth(info, text.substring(0, end));
		}
		//ensure wordwrap by backing-up end to last whitespace character
		int wrapAt = end;
		while(wrapAt > 0 && text.charAt(wrapAt-1) != ' ' && text.charAt(wrapAt-1) != '-' && text.charAt(wrapAt-1) != '.' && text.charAt(wrapAt-1) != '/' && wrapAt > 1) {
			wrapAt--;
		}
		// With no break point, a row that already holds content gets 0 so the chunk moves down
		// whole; a full-width row breaks mid-word at end.
		if (wrapAt <= 1) {
			if (remainingWidth < maxWidth) {
				wrapAt = 0; //wrap whole string to next line on first display of this chunk
			} else {
				wrapAt = end;
			}
		}
		return wrapAt;
	}

	/**
	 * Sums glyph widths in pixels, taking the larger of advance and bounding width for each glyph
	 * so text whose outline exceeds its advance is not measured short. Glyphs missing from the
	 * font use the glyph for character 127 when the font has one. Without font info, each
	 * character counts 10 pixels.
	 */
	private int measureTextWidth(FontInfo f, String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		if (f == null) {
			return 10 * s.length(); //more or less
		}
		float width = 0;
		GlyphInfo defaultGlyph = f.getGlyphInfo((char)127);
		for(char c : s.toCharArray()) {
			GlyphInfo g = f.getGlyphInfo(c);
			if (g == null) {
				if (defaultGlyph != null) {
					width += defaultGlyph.getAdvance();
				}
			} else {
				width +=Math.max(g.getAdvance(), g.getBoundingWidth());
			}
		}
		return (int)width;
	}
}
