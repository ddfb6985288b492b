/*
 * Turns HTML into a list of HTMLRow objects holding text, image, form, rule and media chunks. The
 * HTML arrives either as Swing HTMLEditorKit parser callbacks or as a jsoup traversal through head
 * and tail. Both paths upper-case tag names and call the same string-based handleStartTag,
 * handleSimpleTag, handleEndTag and handleText methods, whose attribute argument may be a Swing
 * MutableAttributeSet, jsoup Attributes or a HashMap. A stack of Styles entries, pushed on start
 * tags and popped on end tags, gives each new chunk its inherited font, colour, background and
 * alignment. Shared fields track the current row, open link, form, select, textarea, table nesting
 * and an ignored region, and newRow can merge runs of single-link rows.
 */
package com.valrotia.david.html;

import com.valrotia.david.html.hme.VideoSourceHandler;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;
import org.jsoup.select.NodeVisitor;

/**
 * Serves both as a Swing parser callback and as a jsoup NodeVisitor. After parsing, callers read
 * the public fields (page colours, background, title, refresh, icon, access-key links, embedded
 * stream, main content row) and the row list.
 */
public class HTMLParserCallback extends HTMLEditorKit.ParserCallback implements NodeVisitor {
  /**
   * Placed in title at a TITLE start tag so that the next text callback replaces it with the real
   * title. If it is still there when BODY ends, no title text was seen and title is cleared to
   * null.
   */
  private static final String TITLE_FLAG_VALUE = "GIVE ME A TITLE";

  public Color bodyColor = null;
  public Color fgColor = null;
  public String bodyImg = null;
  /**
   * Background position is encoded by getStyleBGPosition as x percent times 1000 plus y percent,
   * so the default 0 means top-left.
   */
  public int bodyBgposition = 0;
  /**
   * Repeat codes come from getStyleBGRepeat: 0 no-repeat, 1 repeat-x, 2 repeat-y, 3 repeat, which
   * is the default.
   */
  public int bodyBgrepeat = 3;
  public Color linkColor = null;
  
  /**
   * Point size used for FONT size 3, for CSS medium, and whenever no Styles entry on the stack
   * sets a size.
   */
  private static int DEFAULT_TEXT_SIZE = 15;
  
  /**
   * Receives every new chunk. It may be a top-level row, a table row, or the first row of a table
   * cell after newTableCell; the constructor's newRow makes it non-null from the start.
   */
  private HTMLRow currentRow;
  public List<HTMLRow> rows;

  /**
   * Set by BODY, FRAMESET or NOFRAMES and cleared at the BODY end tag; text and flow breaks only
   * create rows while it is set.
   */
  boolean inBody = false;
  /**
   * Upper-cased name of the element whose contents are being skipped (hidden, SCRIPT, STYLE or
   * IFRAME). Start tags with the same name raise ignoreDepth so that nested copies end the region
   * only at the matching close.
   */
  private String ignoreUntil;
  private URL urlBase;
  /**
   * Current link target, usually in the form "anchorName\thref" as built by setAnchor; a plain
   * resolved href is stored here when an A start tag carries href. Chunks copy it as their link.
   */
  private String linkSrc;
  private int ignoreDepth;

  public String title;
  /**
   * Raw content attribute of a META http-equiv refresh tag, unparsed.
   */
  public String refresh;
  /**
   * First media URL found with autoplay, as picked by the frame, video, audio and source handlers;
   * later candidates are ignored once it is set.
   */
  public String embeddedStream;
  

  /**
   * Set to the last index of rows when an element carries rel or itemprop equal to
   * mainContentOfPage; stays -1 if none is found, and only the first match counts.
   */
  public int mainContentRow = -1;
  /**
   * Indexed by a numeric accesskey on an A tag, so only keys 0 to 9 are stored.
   */
  public String[] accessNumLinks = new String[10];
  public URL icon;
  
  /**
   * Number of rows merged into the current link group by newRow; 0 means no group is being built,
   * and it is reset at maxCombinedLinks.
   */
  private int currentlyCombiningLinks = 0;
  /**
   * Link chunk from the first row of a group; later rows join only if their sample has the same
   * base style.
   */
  private HTMLStyleChunk combiningLinkSample;
  private static int maxCombinedLinks = 5;

  /**
   * Compiled lazily by the first call to splitStyleValues and then reused.
   */
  private static Pattern splitStyleValuesPattern;
  /**
   * Read once from a system property by debugOut; above 0, debug messages go to standard output.
   */
  private static Integer debuglevel;
  private boolean groupIndividualLinks;
  private String linkSeparator;
  private String bulletImage;
  private String circleImage;
  private String squareImage;
  private boolean inList = false;
  /**
   * Counts FORM start tags over the whole document, so each form descriptor gets a distinct
   * leading number.
   */
  private int formIndex = 0;
  /**
   * Descriptor of the open form, "index&method:action", passed to inputs, selects and textareas;
   * null outside a form.
   */
  private String form;
  /**
   * Three-state flag: null while undecided, TRUE when a field seen so far needs a submit button,
   * FALSE once a submit input, image input or BUTTON is seen. At FORM end, TRUE adds a generated
   * submit input.
   */
  private Boolean formNeedsSubmitButton = null;
  /**
   * "name|colsxrows" of an open TEXTAREA until its text or end tag consumes it.
   */
  private String form_textarea = null;
  /**
   * Select descriptor: a first line holding the selected value, then one "\nlabel\tvalue" line per
   * option.
   */
  private String select;
  /**
   * Value of the open OPTION, cleared once its text or end tag has added it to select.
   */
  private String option_value;
  private String buttonName;
  private boolean preFormatted;
  private int tableIndex;
  /**
   * Stack of table ids such as "table0"; non-empty means newRow puts rows into the last open cell
   * instead of the top-level list.
   */
  private LinkedList<String> currentTable = new LinkedList<String>();
  private boolean isLayingOutTables = true;
  private Object select_attributes;
  private Object textarea_attributes;

  private List<VideoSourceHandler> videoSourceHandlers;
  
  /**
   * Holds 0 when no VIDEO or AUDIO element is open, otherwise one of the SOURCE codes below;
   * handleSourceTag uses it to choose the MIME pattern and to know whether autoplay applies.
   */
  private int sourceTagTypeTest = 0;
  /**
   * Template chunk copied for each SOURCE child of the open media element; while non-null,
   * handleText drops text.
   */
  private HTMLChunk sourceTagChunk = null;
  private static final int SOURCEVIDEO = 2;
  private static final int SOURCEVIDEOAUTOPLAY = 3;
  private static final int SOURCEAUDIO = 4;
  private static final int SOURCEAUDIOAUTOPLAY = 5;
  /**
   * Accepted SOURCE types for video; the trailing ".*" lets parameters follow, so "video/mp4;
   * codecs=x" matches.
   */
  private static final Pattern sourceTagTypeVideo = Pattern.compile("video/(mp(4|eg2?)|x-tivo|h264).*");
  private static final Pattern sourceTagTypeAudio = Pattern.compile("(audio/(x\\-)?(scm3u|mpeg|scpls)|application/x\\-winamp\\-playlist).*");
  
  /**
   * A null entry marks a start tag with no usable style, so its end tag still has one entry to
   * pop.
   */
  private final Deque<Object> cascadingStyle = new LinkedList<Object>(); // Either null or HTMLParserCallback.Styles objects
  
  /**
   * Top-most non-null Styles on cascadingStyle; each Styles links to the one below through parent,
   * which is how inherited values are found.
   */
  private Styles bottomStyle = null;

  public URL baseURL;
  /**
   * Open table rows, most recent first; newTableCell adds cells to the top row and newRow pops it
   * when a table row is left.
   */
  private LinkedList<HTMLTableRow> tableRowStack = new LinkedList<HTMLTableRow>();

  public HTMLParserCallback(
      URL ub, 
      boolean groupIndividualLinks,
      String linkSeparator, 
      String bulletImage,
      String circleImage,
      String squareImage,
      boolean isLayingOutTables,
      List<VideoSourceHandler> videoSourceHandlers) {
    // The base is used by getSrc and getURL to resolve every href, src, action and CSS url()
    // against the page.
    this.urlBase = ub;
    this.groupIndividualLinks = groupIndividualLinks;
    this.linkSeparator = linkSeparator;
    this.bulletImage = bulletImage;
    this.circleImage = circleImage;
    this.squareImage = squareImage;
    this.isLayingOutTables = isLayingOutTables;
    this.videoSourceHandlers = videoSourceHandlers;

    // synchronized so that reading and writing from different threads is
    // serialized; iterating over this list should be synchronized on the list.
    rows = Collections.synchronizedList(new ArrayList<HTMLRow>());

    // With currentTable empty, this adds the first top-level row, so chunks can be added before
    // any BODY or block tag.
    newRow();
  }

  /* (non-Javadoc)
   * @see javax.swing.text.html.HTMLEditorKit.ParserCallback#handleStartTag(javax.swing.text.html.HTML.Tag,
   * javax.swing.text.MutableAttributeSet, int)
   */
  @Override
  public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
    // Swing can pass a null tag for unknown elements; those are skipped. Swing's breaksFlow is the
    // block flag used below.
    if (t == null)
      return;
    handleStartTag(t.toString().toUpperCase(), t.breaksFlow(), a);
  }

  /**
   * Order matters: the ignore check runs first, then exactly one style entry is pushed (unless
   * display:none starts an ignored region), then the id anchor, BODY colours, any row break and
   * list bullet, and finally tag-specific handling.
   */
  private void handleStartTag(String tagName, boolean breaksFlow, Object a) {
    // A repeated start of the ignored element only raises the depth. It returns before pushing a
    // style, which matches handleEndTag returning before popStyle for the same name.
    if (ignoreUntil != null && tagName.equals(ignoreUntil)) {
      ignoreDepth++;
      return;
    }

    String style = null;

    Object styleObject = getAttributeValue(a, "style");
    if (styleObject != null) {
      style = String.valueOf(styleObject);
      // A blank style attribute still pushes a null entry. jsoup returns an empty string for a
      // missing attribute, so every jsoup element without a style comes through here.
      if (style.trim().length() == 0) {
        style = null;
        pushStyle(style, breaksFlow);
      }
      else {
        String display = getStyleValue(style, "display");

        // display:none opens an ignored region only if none is open. It returns before pushing, so
        // the matching end tag, which is swallowed by the ignore check, has nothing to pop.
        if (display != null && display.equalsIgnoreCase("none") && ignoreUntil == null) {
          ignoreUntil = tagName;
          ignoreDepth = 1;
          return;
        }
        // The display value can change the flow flag, so a SPAN with display:block starts a new
        // row and its Styles entry is marked as a block.
        breaksFlow = isDisplayBlock(display, breaksFlow);
        pushStyle(style, breaksFlow);
      }
    }
    else {
      pushStyle(style, breaksFlow);
    }
    
    Object attr;
    boolean li = false;
    String display = getStyleValue(style, "display");
    // An element is a list item when its display is list-item, or when it is an LI with no display
    // given.
    if (display != null && display.equalsIgnoreCase("list-item") || (display == null && tagName.equals("LI"))) {
      li = true;
    }
    
    // Only the first element marked as main content is recorded; the index is that of the last
    // entry in rows at this point.
    if (mainContentRow < 0) {
      attr = getAttributeValue(a, "rel");
      if (attr != null && "mainContentOfPage".equals(String.valueOf(attr))) {
        mainContentRow = getRows().size()-1;
      }
      attr = getAttributeValue(a, "itemprop");
      if (attr != null && "mainContentOfPage".equals(String.valueOf(attr))) {
        mainContentRow = getRows().size()-1;
      }
      
      if (mainContentRow >= 0)
        debugOut("found mainContentOfPage at row " + mainContentRow);
    }
    
    // An id works like a named anchor: setAnchor prefixes it onto linkSrc so the next chunk
    // carries it.
    attr = getAttributeValue(a, "id");
    if (attr != null && !attr.equals("")) {
      setAnchor(String.valueOf(attr));
    }

    // BODY attributes set the page colours and image. Style values only fill fields still null, so
    // attributes win in either order: a later bgcolor overwrites, and an earlier one blocks the
    // style. Background position and repeat come only from the style.
    if (tagName.equals("BODY")) {
      inBody = true;
      Enumeration e = getAttributeEnumeration(a);
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("bgcolor")) {
          this.bodyColor = this.getColor(String.valueOf(getAttributeValue(a, key)));
        }
        else if (key.toString().equalsIgnoreCase("color")) {
          this.fgColor = this.getColor(String.valueOf(getAttributeValue(a, key)));
        }
        else if (key.toString().equalsIgnoreCase("link")) {
          this.linkColor = this.getColor(String.valueOf(getAttributeValue(a, key)));
        }
        else if (key.toString().equalsIgnoreCase("background")) {
          this.bodyImg = String.valueOf(getAttributeValue(a, key));
        }
        else if (key.toString().equalsIgnoreCase("style")) {
          String style2 = getAttributeString(a, key.toString());
          if (this.fgColor == null) {
            Color c = getStyleColor(style2);
            if (c != null) {
              this.fgColor = c;
            }
          }
          if (this.bodyImg == null) {
            String bg = getStyleBGImage(style2);
            if (bg != null) {
              this.bodyImg = bg;
            }
          }
          
          Integer bgposition = getStyleBGPosition(style2);
          if (bgposition != null)
            this.bodyBgposition = bgposition;
          Integer bgrepeat = getStyleBGRepeat(style2);
          if (bgrepeat != null)
            this.bodyBgrepeat = bgrepeat;
          
          if (this.bodyColor == null) {
            Color c = getStyleBGColor(style2);
            if (c != null) {
              this.bodyColor = c;
            }
          }
        }
      }

        // Defaults apply when neither attributes nor style gave a colour: white page, black text,
        // blue links.
        if (this.bodyColor == null) {
          this.bodyColor = Color.white;
        }
        if (this.fgColor == null) {
          this.fgColor = Color.black;
        }
        if (this.linkColor == null) {
          this.linkColor = Color.blue;
        }
        // Records the page colours on the stack top so every chunk inherits them; if the top is
        // the null placeholder, addStyle pushes a new block Styles.
        addStyle(null, null, this.fgColor, null, null, null, bodyColor, bodyImg, null);
    }
    else if (tagName.equals("TITLE")) {
      title = TITLE_FLAG_VALUE;
    }

    // Flow breaks make rows only inside the body, so HEAD elements never add empty rows.
    if (breaksFlow && inBody) {
      newRow();
    }

    // Runs after the row break, so the bullet is the first chunk of the item's row.
    if (li) {
      addListBullet();
    }

    // Frameset documents have no BODY, so these tags turn on inBody for the frame links to be
    // kept.
    if (tagName.equals("FRAMESET")) {
      inBody = true;
      newRow();
    }
    else if (tagName.equals("NOFRAMES")) {
      inBody = true;
    }
    else if (tagName.equals("FRAME") || tagName.equals("IFRAME")) {
      handleFrameTag(tagName, a);
      // IFRAME contents are skipped; the style just pushed for it is popped here, since its end
      // tag will be swallowed by the ignore check.
      if (tagName.equals("IFRAME") && ignoreUntil == null) {
        ignoreUntil = tagName;
        popStyle();
      }
    }
    else if (tagName.equals("VIDEO")) {
      handleVideoTag(a);
    }
    else if (tagName.equals("AUDIO")) {
      handleAudioTag(a);
    }
    else if (tagName.equals("SOURCE")) {
      handleSourceTag(a);
    }

    if (tagName.equals("UL")) {
      inList = true;
    }
    else if (tagName.equals("LI")) {
      ;
    }
    else if (tagName.equals("SELECT")) {
      // String concatenation turns a missing defaultSelected into the text "null"; this first line
      // is what setSelected later replaces.
      String defaultSelected = getAttributeString(a, "defaultSelected");
      this.select_attributes = a;
      this.select = "" + defaultSelected;
    }
    else if (tagName.equals("OPTION")) {
      String value = null;
      int selected = 0;
      Enumeration e = getAttributeEnumeration(a);
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("value")) {
          Object tmp = getAttributeValue(a, key);
          if (tmp != null) {
            value = String.valueOf(tmp);
          }
        }
        else if (key.toString().equalsIgnoreCase("selected")) {
          selected = 1;
        }
      }

      // An OPTION without a value gets a unique placeholder starting "null - ", which handleText
      // swaps for the option's text.
      if (value == null) {
        value = "null - " + Math.random();
      }
      this.option_value = value;
      if (selected != 0) {
        this.setSelected(value);
      }
    }
    else if (tagName.equals("FORM")) {
      // The descriptor joins index, method and resolved action, for example "1&post:" followed by
      // the absolute action URL; a missing method becomes "null", and an empty action resolves to
      // the base.
      formIndex++;
      String method = null;
      String action = null;
      Enumeration e = getAttributeEnumeration(a);
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("action")) {
          Object tmp = getAttributeValue(a, key);
          if (tmp != null) {
            action = String.valueOf(tmp);
          }
        }
        else if (key.toString().equalsIgnoreCase("method")) {
          Object tmp = getAttributeValue(a, key);
          if (tmp != null) {
            method = String.valueOf(tmp);
          }
        }
      }

      if (action == null) {
        action = "";
      }
      this.form = formIndex+"&"+method+":"+getSrc(urlBase, action);
      // A new form starts undecided about needing a generated submit button.
      this.formNeedsSubmitButton = null;
    }
    else if (tagName.equals("TEXTAREA")) {
      String name = "";
      Enumeration e = getAttributeEnumeration(a);

      // Defaults of 20 columns and 2 rows apply when attributes are missing; the result looks like
      // "comment|40x5".
      String cols = "20";
      String rows = "2";
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("name")) {
          Object tmp = getAttributeValue(a, key);
          if (tmp != null) {
            name = String.valueOf(tmp);
          }
        }
        else if (key.toString().equalsIgnoreCase("cols")) {
          Object tmp = getAttributeValue(a, key);
          if (tmp != null) {
            cols = String.valueOf(tmp);
          }
        }
        else if (key.toString().equalsIgnoreCase("rows")) {
          Object tmp = getAttributeValue(a, key);
          if (tmp != null) {
            rows = String.valueOf(tmp);
          }
        }
      }

      this.textarea_attributes = a;
      this.form_textarea = name + "|" + cols + "x" + rows;
    }
    else if (tagName.equals("FONT")) {
      // FONT sizes map 1 to 10, 2 to 13, 3 to 15, 4 to 17, 5 to 22, 6 to 26, 7 to 30; any other or
      // unparseable size gives 15.
      Enumeration e = getAttributeEnumeration(a);

      Color color = null;
      String font = null;
      Integer size = null;
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("color")) {
          color = getColor(String.valueOf(getAttributeValue(a, key)));
        }
        else if (key.toString().equalsIgnoreCase("size")) {
          try {
            switch (Integer.valueOf(Integer.parseInt(String.valueOf(getAttributeValue(a, key))))) {
            case 1:
              size = Integer.valueOf(10);
              break;
            case 2:
              size = Integer.valueOf(13);
              break;
            case 3:
              size = Integer.valueOf(DEFAULT_TEXT_SIZE);
              break;
            case 4:
              size = Integer.valueOf(17);
              break;
            case 5:
              size = Integer.valueOf(22);
              break;
            case 6:
              size = Integer.valueOf(26);
              break;
            case 7:
              size = Integer.valueOf(30);
              break;
            default:
              size = Integer.valueOf(DEFAULT_TEXT_SIZE);
            }
          }
          catch (Exception ee) {
            size = Integer.valueOf(DEFAULT_TEXT_SIZE);
          }
        }
        else if (key.toString().equalsIgnoreCase("font")) {
          font = (String) getAttributeValue(a, key);
        }

        // Runs once per attribute with the values gathered so far; since addStyle only copies
        // non-null values, repeated calls leave the same final style.
        addStyle(font, size, color, null, null);
      }
    }
    else if (tagName.equals("PRE")) {
      preFormatted = true;
    }
    else if (tagName.equals("A")) {
      int accesskey = -1;
      String name = null;
      Enumeration e = getAttributeEnumeration(a);
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("href")) {
          String tmp = getAttributeValue(a, key).toString();
          linkSrc = getSrc(urlBase, tmp);
        }
        else if (key.toString().equalsIgnoreCase("name")) {
          name = getAttributeValue(a, key).toString();
        }
        else if (key.toString().equalsIgnoreCase("accesskey")) {
          try {
            accesskey = Integer.parseInt(getAttributeValue(a, key).toString());
          } catch(Exception ex) {}
        }
      }
      // The access-key slot gets linkSrc as it stands after the loop, which is the resolved href
      // when one was given.
      if (accesskey >= 0 && accesskey < accessNumLinks.length)
        accessNumLinks[accesskey] = linkSrc;
      
      if (name != null) {
        setAnchor(name);
      }
    }
    else if (tagName.equals("BUTTON")) {
      buttonName = String.valueOf(getAttributeValue(a, "name"));
      String type = String.valueOf(getAttributeValue(a, "type"));

      if (type == null || type.equals("null") || type.equalsIgnoreCase("submit") || type.trim().length() == 0) {
        buttonName = buttonName + "\n" + form;
        Object tmp = getAttributeValue(a, "value");
        if (tmp != null) {
          buttonName = buttonName + "\n" + String.valueOf(tmp);
        }
      }

    }
    else if (tagName.equals("SCRIPT") || tagName.equals("STYLE")) {
      if (ignoreUntil == null) {
        ignoreUntil = tagName;
        ignoreDepth = 1;
        popStyle();
      }
    }
    else if (this.isLayingOutTables && tagName.equals("TABLE")) {
      currentTable.push("table"+tableIndex);
      tableIndex++;
    }
    else if (this.isLayingOutTables && tagName.equals("TR")) {
      Object align = getAttributeValue(a, "align");
      if (align == null || align.toString().trim().length()==0)
        align = getStyleValue(a,"text-align");

      // Alignment codes used throughout: -1 left, 0 center, 1 right. The align attribute wins,
      // then style text-align, and any other value keeps left.
      int alignment = -1; // left aligned
      if (align != null) {
        String alignValue = align.toString();
        if ("right".equalsIgnoreCase(alignValue)) {
          alignment = 1;
        } else if ("center".equalsIgnoreCase(alignValue)) {
          alignment = 0;
        } else if ("left".equalsIgnoreCase(alignValue)) {
          alignment = -1;
        }
      }

      String rowHeight = (String) getAttributeValue(a,"height");
      if (rowHeight == null || rowHeight.trim().length() == 0) {
        rowHeight = getStyleValue(a,"height");
      }

      // A bgcolor attribute overrides the style background colour when getColor can read it.
      Color bgcolor = getStyleBGColor(a);
      Object tmp = getAttributeValue(a, "bgcolor");
      if (tmp != null) {
        Color bgcolor2 =getColor(tmp.toString());
        if (bgcolor2!=null)
          bgcolor = bgcolor2;
      }
      
      // The new table row goes into the top-level list and becomes currentRow; the height string
      // is passed through unparsed.
      newTableRow(alignment, bgcolor, getStyleBGImage(a))
                   .addRowHeight(rowHeight);

      // Storing the row's colour and alignment on the stack top lets the cells and their text
      // inherit them.
      addStyle(null,null,null,null,null,null,bgcolor,null,alignment);
    }
    else if (this.isLayingOutTables && (tagName.equals("TD") || tagName.equals("TH"))) {
      // end previous cell/row; create new cell/row
      newTableCell(tagName, a);
    }
  }

  /**
   * Adds one chunk for a frame: a poster image chunk when a video handler claims the URL,
   * otherwise a text chunk "FRAME: label" linking to the resolved source. The label is the name
   * attribute, or the source cut to 50 characters plus "...", so a 60-character URL keeps its
   * first 50.
   */
  private void handleFrameTag(String tag, Object a) {
    String src = getAttributeString(a, "src");
    if (src == null)
      return;
    URL url = getURL(urlBase, src);
    if (url != null)
      src = url.toString();
    
    {
      String nameStr = getAttributeString(a, "name");
      if (nameStr == null || nameStr.trim().length() == 0) {
        nameStr = src;
        if (nameStr != null && nameStr.length() > 50)
          nameStr = nameStr.substring(0,50) + "...";
      }
      
      if (src != null) {
        String poster = null;
        int width = 64;
        int height = 64;
        // The first handler that accepts the URL and yields a video link wins. A handler that
        // accepts it without a link still sets the poster and lets the loop go on.
        for (VideoSourceHandler handler: this.videoSourceHandlers) {
          if (handler.canHandle(url)) {
            poster = "@VIDEO";
            URL img = handler.getPosterImage(url);
            if (img != null) {
              poster = img.toString();
            }
            URL videoLink = handler.getVideoLink(url);
            if (videoLink == null)
              continue;
            url = videoLink;
            src = url.toString();
            // Only pixel sizes from the style count; when either is missing the chunk is 120 by
            // 90.
            width = getStyleSize(a, "width");
            height = getStyleSize(a, "height");
            if (width <= 0 || height <= 0) {
              width = 120;
              height = 90;
            }
           break;
         }
       }
        // The "@VIDEO" marker without an image becomes "@" plus the host name, so the chunk shows
        // which site the frame points to.
        if (poster != null && poster.equals("@VIDEO"))
          poster = "@" + url.getHost();
        if (poster != null) {
          HTMLImageChunk img = new HTMLImageChunk(poster, width, height, src, "VIDEO");
          this.currentRow.add(img);
        } else
          this.currentRow.add(this.newTextChunk(tag+": " +  nameStr, src));
        // A frame URL with "autoplay=1" after its first character becomes the embedded stream if
        // none is set yet.
        if (this.embeddedStream == null && src.indexOf("autoplay=1") > 0) {
          this.embeddedStream = src;
        }
      } else {
        this.currentRow.add(this.newTextChunk(tag+": " + nameStr, src));
      }
      return;
    }
  }

  private void handleVideoTag(Object a) {
    handleVideoOrAudioTag(a, "VIDEO", SOURCEVIDEO, SOURCEVIDEOAUTOPLAY);
  }
  
  private void handleAudioTag(Object a) {
    handleVideoOrAudioTag(a, "AUDIO", SOURCEAUDIO, SOURCEAUDIOAUTOPLAY);
  }
  
  /**
   * Reads src, poster, size and alt from a VIDEO or AUDIO element. A chunk with a source is added
   * to the row now, and a copy is kept as the template for SOURCE children. sourceTagTypeTest
   * records the media type and whether autoplay applies.
   */
  private void handleVideoOrAudioTag(Object a, String tagName, int test, int testAutoPlay) {
    Enumeration e = getAttributeEnumeration(a);
    String src = null;
    String poster = null;
    String alt = null;
    Integer width = -1;
    Integer height = -1;
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      if (key.toString().equalsIgnoreCase("src")) {
        String tmp = getAttributeValue(a, key).toString();
        src = getSrc(urlBase, tmp);
      }
      else if (key.toString().equalsIgnoreCase("poster")) {
        poster = getAttributeValue(a, key).toString();
      }
      else if (key.toString().equalsIgnoreCase("width")) {
        try {
          width = new Integer(getAttributeValue(a, key).toString());
        } catch(NumberFormatException ex) {}
      }
      else if (key.toString().equalsIgnoreCase("height")) {
        try {
          height = new Integer(getAttributeValue(a, key).toString());
        } catch(NumberFormatException ex) {}
      }
      else if (key.toString().equalsIgnoreCase("alt")) {
        alt = getAttributeValue(a, key).toString();
      }
    }
    
    // Missing or non-numeric width and height attributes fall back to pixel sizes in the style,
    // which may still give -1.
    if (width < 0)
      width = getStyleSize(a, "width");
    if (height < 0)
      height = getStyleSize(a, "height");
    
    // jsoup Attributes are checked by key; other attribute sets by a present value.
    boolean autoplay = a instanceof Attributes ? ((Attributes)a).hasKey("autoplay") : getAttributeValue(a, "autoplay") != null;
    // An autoplay source becomes the stream for audio, or for video only when a handler accepts it
    // through isEmbeddedVideo.
    if (autoplay && this.embeddedStream == null && src != null && 
        (test == SOURCEVIDEO && this.isEmbeddedVideo(src) || test == SOURCEAUDIO)) {
      this.embeddedStream = src;
    }

    // Without a poster the marker "@VIDEO" or "@AUDIO" is used, so newMediaChunk below always
    // builds an image chunk; if either side is under 16, for example with no size at all, the
    // chunk is 64 by 64.
    if (poster == null || poster.trim().length() == 0) {
      poster = "@" + tagName;
      if (width < 16 || height < 16) {
        width = 64;
        height = 64;
      }
    }
    
    HTMLChunk chunk = this.newMediaChunk(a, tagName, width, height, poster, src, alt);
    // The copy is made before the original is added, so the kept template is not the chunk already
    // in the row. Without a src, the unadded chunk itself becomes the template.
    if (src != null && src.trim().length() > 0) {
      HTMLChunk c2 = this.newMediaChunk(chunk);
      this.updateMediaChunkText(chunk, null, src);
      this.currentRow.add(chunk);
      chunk = c2;
    }
    this.sourceTagChunk = chunk;
    if (autoplay) {
      this.sourceTagTypeTest = testAutoPlay;
    } else {
      this.sourceTagTypeTest = test;
    }
  }


  /**
   * True only when src parses as an absolute URL that some video handler accepts.
   */
  private boolean isEmbeddedVideo(String src) {
    if (src == null)
      return false;
    boolean rv = false;
    URL url;
    try {
      url = new URL(src);
    } catch (MalformedURLException e1) {
      return rv;
    }
    for (VideoSourceHandler handler: this.videoSourceHandlers) {
      if (handler.canHandle(url)) {
        rv = true;
        break;
      }
    }
    return rv;
  }

  /**
   * With a poster this makes an image chunk; otherwise a text chunk labelled "VIDEO: name", or
   * just the tag name when there is no name.
   */
  private HTMLChunk newMediaChunk(Object a, String tagName, Integer width, Integer height, String poster, String src, String alt) {
    String name = null;
    HTMLChunk chunk;
    if (poster != null && poster.trim().length() != 0) {
      chunk = new HTMLImageChunk(poster,width, height, src, alt);
    } else {
      name = this.getAttributeString(a, "name");
      if (name == null || name.trim().length() == 0)
        name = tagName;
      else
        name = tagName + ": " + name;
      chunk = this.newTextChunk(name, src);
    }
    return chunk;
  }

  /**
   * Copies image and text chunks field by field; any other chunk becomes a plain "MEDIA" text
   * chunk.
   */
  private HTMLChunk newMediaChunk(HTMLChunk chunk) {
    if (chunk instanceof HTMLImageChunk) {
      HTMLImageChunk img = (HTMLImageChunk) chunk;
      return new HTMLImageChunk(img.src, img.width, img.height, img.link, img.alt);
    } else if (chunk instanceof HTMLTextChunk) {
      HTMLTextChunk txt = (HTMLTextChunk) chunk;
      return this.newTextChunk(txt.text, txt.link);
    }
    return this.newTextChunk("MEDIA", null);
  }
  
  /**
   * A SOURCE with a type must match the pattern for the open media kind, and a typed SOURCE
   * outside VIDEO or AUDIO is dropped. For example, "video/webm" inside VIDEO is skipped while
   * "video/mp4" is kept. A SOURCE without a type goes on to the template check.
   */
  private void handleSourceTag(Object a) {
    String type = getAttributeString(a, "type");
    if (type != null && type.trim().length() > 0) {
      if (this.sourceTagTypeTest == SOURCEVIDEO || this.sourceTagTypeTest == SOURCEVIDEOAUTOPLAY) {
        if (!sourceTagTypeVideo.matcher(type).matches()) {
          return;
        }
      } else if (this.sourceTagTypeTest == SOURCEAUDIO || sourceTagTypeTest == SOURCEAUDIOAUTOPLAY) {
        if (!sourceTagTypeAudio.matcher(type).matches()) {
          return;
        }        
      } else {
        return;
      }
    }

    // The template is copied before validation; the copy is only used if the checks below pass.
    HTMLChunk next = this.newMediaChunk(this.sourceTagChunk);
    
    String src = this.getAttributeString(a, "src");
    src = getSrc(this.urlBase, src);
    // Nothing is added without an open media element or a usable source.
    if (this.sourceTagChunk == null || src == null || src.trim().length() == 0)
      return;
    
    // Skips a source that repeats the link of the row's last chunk, such as a SOURCE with the same
    // URL as its parent's src.
    HTMLRow curRow = this.currentRow;
    if (curRow.getHTMLChunks().size() > 0) {
      HTMLChunk c = curRow.getHTMLChunks().get(curRow.getHTMLChunks().size()-1);
      if (c instanceof HTMLImageChunk) {
        String src2 = ((HTMLImageChunk)c).link;
        if (src.equals(src2))
          return;
      } else if (c instanceof HTMLTextChunk) {
        String src2 = ((HTMLTextChunk)c).link;
        if (src.equals(src2))
          return;
      }
    }
    
    // The copy takes the source as its link; text chunks also get the type, or else the source,
    // appended to their label.
    if (next instanceof HTMLImageChunk) {
      ((HTMLImageChunk)next).link = src;
    } else if (next instanceof HTMLTextChunk) {
      ((HTMLTextChunk)next).link = src;
      this.updateMediaChunkText(next, type, src);
    }
    curRow.add(next);

    // The first accepted source under an autoplay element becomes the stream, with video needing a
    // handler through isEmbeddedVideo.
    if ((this.sourceTagTypeTest == SOURCEVIDEOAUTOPLAY || this.sourceTagTypeTest == SOURCEAUDIOAUTOPLAY) && this.embeddedStream == null && src != null && 
        (this.sourceTagTypeTest == SOURCEVIDEOAUTOPLAY && this.isEmbeddedVideo(src) || this.sourceTagTypeTest == SOURCEAUDIOAUTOPLAY)) {
      this.embeddedStream = src;
    }    
  }

  /**
   * Only text chunks without a colon in their label change. "VIDEO" with type "video/mp4" becomes
   * "VIDEO: video/mp4", while "VIDEO: clip" is left alone.
   */
  private void updateMediaChunkText(HTMLChunk chunk, String type, String src) {
    if (!(chunk instanceof HTMLTextChunk))
      return;
    String text = ((HTMLTextChunk)chunk).text;
    if (text.indexOf(':') < 0) {
      if (type != null && type.trim().length() > 0)
        text += ": " + type;
      else if (src != null && src.trim().length() > 0)
        text += ": " + src;
      ((HTMLTextChunk)chunk).text = text;
    }
  }

  /**
   * The list style is resolved up the Styles chain. "none" gives no bullet, a value with a colon
   * after its first character is a URL drawn as a 16-pixel image, and "decimal" gives " # ".
   * Circle, square and everything else use the configured strings, drawn as images when they start
   * with "http" and as text otherwise.
   */
  private void addListBullet() {
    String str = this.getListStyle();
    if (str == null || !str.trim().toLowerCase().startsWith("none")) {
      if (str != null && str.trim().indexOf(":") > 0) {
        debugOut("LI bullet url: " + str);
        currentRow.add(new HTMLImageChunk(str, 16, 16, null, null));
      } else if (str != null && str.trim().equalsIgnoreCase("decimal")) {
        currentRow.add(this.newTextChunk(" # ", null));
      } else if (str != null && str.trim().equalsIgnoreCase("circle")) {
        if (this.circleImage.startsWith("http")) {
          currentRow.add(new HTMLImageChunk(this.circleImage, 16, 16, null, null));
        } else {
          currentRow.add(this.newTextChunk(this.circleImage, null));
        }
      } else if (str != null && str.trim().equalsIgnoreCase("square")) {
        if (this.squareImage.startsWith("http")) {
          currentRow.add(new HTMLImageChunk(this.squareImage, 16, 16, null, null));
        } else {
          currentRow.add(this.newTextChunk(this.squareImage, null));
        }
      } else {
        if (this.bulletImage.startsWith("http")) {
          currentRow.add(new HTMLImageChunk(this.bulletImage, 16, 16, null, null));
        } else {
          currentRow.add(this.newTextChunk(this.bulletImage, null));
        }
      }
    }
  }

  /**
   * A null style pushes a placeholder so push and pop stay paired; otherwise every property is
   * parsed from the style text into a new Styles entry.
   */
  private void pushStyle(String style, boolean breaksFlow) {
    if (style == null) {
      this.cascadingStyle.push(null);
    }
    else {
      this.pushStyle(getStyleColor(style),
          getStyleFontBold(style),
          getStyleFontItalic(style),
          getStyleFontSize(style),
          getStyleFontName(style),
          getStyleList(style),
          getStyleBGColor(style),
          getStyleBGImage(style),
          getStyleBGRepeat(style),
          getStyleBGPosition(style),
          getStyleAlign(style),
          breaksFlow);
    }
  }
  
  
  /**
   * Maps text-align to the alignment codes: right 1, center 0, left -1, and null for other or
   * missing values.
   */
  private Integer getStyleAlign(String style) {
    String align = getStyleValue(style, "text-align");
    if (align != null) {
    	align=align.trim();
    	  if ("right".equalsIgnoreCase(align)) {
            return 1;
          } else if ("center".equalsIgnoreCase(align)) {
            return 0;
          } else if ("left".equalsIgnoreCase(align)) {
            return -1;
          }
    }
    return null;
  }
  
  
  /**
   * Reads background and background-position, specific property first when it came last. Keywords
   * set their axis; other values fill x first, then y. For "right 25%", x is 100 and y is 25,
   * giving 100025. "center" alone gives 50050. A value with no horizontal part, such as "top", is
   * skipped.
   */
  private Integer getStyleBGPosition(String style) {

	  String[] bgpositions = getStyleValues(style, new String[] {"background", "background-position", });

	  for (String bgposition_value : bgpositions) {
		  if (bgposition_value == null)
			  continue;

		  // 100%	top	center	bottom	cover
		  // 100%	right	top	bottom	center	left	cover
		  int pos_x = -1;
		  int pos_y = -1;
		  for (String val : splitStyleValues(bgposition_value) ) {
			  val = val.trim().toLowerCase();
			  if (val.equals("top")) {
				  pos_y = 0;
			  } else if (val.equals("bottom")) {
				  pos_y = 100;
			  } else if (val.equals("left")) {
				  pos_x = 0;
			  } else if (val.equals("right")) {
				  pos_x = 100;
			  } else if (pos_x < 0) {
				  if (val.equals("center") || val.equals("50%")) {
					  pos_x = 50;
				  } else if (val.endsWith("%")) {
					  try {
						  pos_x = Integer.parseInt(val.substring(0, val.length() - 1));
					  } catch (Exception e) {
					  }
				  }
			  } else if (pos_y < 0) {
				  if (val.equals("center") || val.equals("50%")) {
					  pos_y= 50;
				  } else if (val.endsWith("%")) {
					  try {
						  pos_y = Integer.parseInt(val.substring(0, val.length() - 1));
					  } catch (Exception e) {
					  }
				  }
			  }
		  }
		  // A missing vertical part defaults to centre, so "left" alone gives 0 * 1000 + 50 = 50.
		  if (pos_x >= 0) {
			  if (pos_y < 0)
				  pos_y = 50;
			  return pos_x * 1000 + pos_y;
		  }
	  }
	  return null;
  }

  /**
   * Returns the code of the first token naming a repeat mode. The specific keywords are tested
   * before plain "repeat" because "repeat-x" and "no-repeat" also contain it.
   */
  private Integer getStyleBGRepeat(String style) {
	  String[] bgrepeats = getStyleValues(style, new String[] {"background", "background-repeat", });

	  for (String bgrepeat_value : bgrepeats) {
		  if (bgrepeat_value == null)
			  continue;

		  for (String val : splitStyleValues(bgrepeat_value) ) {
			  val = val.trim().toLowerCase();
			  if (val.contains("repeat-x")) {
				  return 1;
			  } else if (val.contains("repeat-y")) {
				  return 2;
			  } else if (val.contains("no-repeat")) {
				  return 0;
			  } else if (val.contains("repeat")) {
				  return 3;
			  }
		  }
	  }
	  return null;
  }
  
  /**
   * The new entry's parent is the current bottomStyle, so unset fields inherit from the nearest
   * styled ancestor.
   */
  private void pushStyle(Color c, Boolean b, Boolean i, Integer it, String f, String l, Color bc, String bg, Integer bgrepeat, Integer bgposition, Integer alignment, boolean b2) {
    Styles s = new Styles(c, b, i, it, f, l, bottomStyle, bc, bg, bgrepeat, bgposition, alignment, b2);
    bottomStyle = s;
    
    this.cascadingStyle.push(s);
  }

  private void addStyle(String font, Integer size, Color color, Boolean italic, Boolean bold) {
    addStyle(font, size, color, italic, bold, null, null, null, null);
  }
  
  /**
   * When the top is a null placeholder, a new block Styles holding these values is pushed above
   * it. When the top is a Styles, non-null values overwrite its fields, but alignment is not
   * copied in that case.
   */
  private void addStyle(String font, Integer size, Color color, Boolean italic, Boolean bold, String list, Color bgcolor, String bg, Integer alignment) {
    if (this.cascadingStyle.peek() == null) {
      this.pushStyle(color, bold, italic, size, font, list, bgcolor, bg, null, null, alignment, true);
    }
    else if (this.cascadingStyle.peek() instanceof HTMLParserCallback.Styles) {
      HTMLParserCallback.Styles s = (HTMLParserCallback.Styles)this.cascadingStyle.peek();
      if (bold != null)
        s.bold = bold;
      if (italic != null)
        s.italic = italic;
      if (color != null)
        s.color = color;
      if (bgcolor != null)
        s.bgcolor = bgcolor;
      if (bg != null)
        s.bg = bg;
      if (size != null)
        s.size = size;
      if (font != null)
        s.font = font;
      if (list != null)
        s.list = list;
    }
    else {
      debugOut("COULDN'T REPLACE STYLE - existing style: " +  this.cascadingStyle.peek());
    }
  }

  /**
   * Pops one entry. A popped Styles must be the current bottomStyle, which then steps back to its
   * parent; an empty stack does nothing.
   */
  private void popStyle() {
    if (this.cascadingStyle.size() > 0) {
      Object o = this.cascadingStyle.pop();
      if (o != null) {
        if (o == this.bottomStyle) {
          this.bottomStyle = this.bottomStyle.parent;
        }
        else {
          debugOut("WARNING - cascading style failed sanity check - I lost my place");
        }
      }
      // by definition, if o==null (the matching push was null) there is
      // no top to pop.
    }
  }

  // the getText* methods will not crash, they default to default style for the element

  private Object getTextFont() {
    // Font name inherited from the nearest Styles that sets one, or null when the stack holds no
    // Styles.
    if (this.bottomStyle != null) {
      return this.bottomStyle.getFont();
    }
    return null;
  }

  /**
   * Falls back to 15 when no Styles on the chain sets a size.
   */
  private int getTextSize() {
    if (this.bottomStyle != null) {
      Integer s = this.bottomStyle.getSize();
      if (s != null) {
        return s.intValue();
      }
    }
    return DEFAULT_TEXT_SIZE;
  }

  private boolean getBold() {
    if (this.bottomStyle != null) {
      Boolean b = this.bottomStyle.getBold();
      if (b != null) {
        return b.booleanValue();
      }
      else {
        return false;
      }
    }
    return false;
  }

  private String getListStyle() {
    if (this.bottomStyle != null) {
      return this.bottomStyle.getListStyle();
    }
    return null;
  }


  private boolean getItalic() {
    if (this.bottomStyle != null) {
      Boolean i = this.bottomStyle.getItalic();
      if (i != null) {
        return i.booleanValue();
      }
      else {
        return false;
      }
    }
    return false;
  }

  /**
   * With Styles on the stack but none setting a colour this returns null; fgColor is used only
   * when the stack has no Styles at all.
   */
  private Color getTextColor() {
    if (this.bottomStyle != null) {
      Color c = this.bottomStyle.getColor();
      if (c != null) {
        return c;
      }
      else {
        return null;
      }
    }
    return this.fgColor;
  }

  /**
   * Background colour for text, following the Styles rule that an inline entry does not take a
   * block parent's colour.
   */
  private Color getBGColor() {
    if (this.bottomStyle != null) {
      Color c = this.bottomStyle.getBGColor();
      if (c != null) {
        return c;
      }
      else {
        return null;
      }
    }
    return null;
  }

  private String getBG() {
    if (this.bottomStyle != null) {
      String c = this.bottomStyle.getBG();
      if (c != null) {
        return c;
      }
      else {
        return null;
      }
    }
    return null;
  }


  /**
   * Background colour of the nearest block entry, used when a new row or cell is created.
   */
  private Color getBlockBGColor() {
    if (this.bottomStyle != null) {
      Color c = this.bottomStyle.getBlockBGColor();
      if (c != null) {
        return c;
      }
      else {
        return null;
      }
    }
    return null;
  }
  
  /**
   * Falls back to -1, left, when no block entry sets an alignment.
   */
  private int getBlockAlign() {
	    if (this.bottomStyle != null) {
	      Integer c = this.bottomStyle.getBlockAlign();
	      if (c != null) {
	        return c.intValue();
	      }
	    }
	    return -1;
	  }
  
  /**
   * 3, repeat, matches the default for bodyBgrepeat when nothing sets a value.
   */
  private int getBlockBGRepeat() {
	    if (this.bottomStyle != null) {
	      Integer c = this.bottomStyle.getBlockBGRepeat();
	      if (c != null) {
	        return c.intValue();
	      }
	    }
	    return 3;
  }
  
  private int getBlockBGPosition() {
    if (this.bottomStyle != null) {
      Integer c = this.bottomStyle.getBlockBGPosition();
      if (c != null) {
        return c.intValue();
      }
    }
    return 0;
  }
  
  private int getBGRepeat() {
    if (this.bottomStyle != null) {
      Integer c = this.bottomStyle.getBGRepeat();
      if (c != null) {
        return c.intValue();
      }
    }
    return 3;
  }
  
  private int getBGPosition() {
    if (this.bottomStyle != null) {
      Integer c = this.bottomStyle.getBGPosition();
      if (c != null) {
        return c.intValue();
      }
    }
    return 0;
  }
  
  private String getBlockBG() {
    if (this.bottomStyle != null) {
      String c = this.bottomStyle.getBlockBG();
      if (c != null) {
        return c;
      }
      else {
        return null;
      }
    }
    return null;
  }


  /**
   * True only when the top entry is a Styles with its own colour rather than an inherited one; the
   * result is passed to each new text chunk.
   */
  private boolean isLocalColor() {
    if (this.cascadingStyle.peek() != null) {
      return ((HTMLParserCallback.Styles)this.cascadingStyle.peek()).color != null;
    }
    return false;
  }
  
  /**
   * Resolves the list style from list-style and list-style-image. A url() value wins and is
   * returned resolved against the base. Otherwise disc, circle and square pass through, and any
   * other unknown token becomes "decimal", so "lower-roman" gives "decimal" and "square inside"
   * gives "square". "none" is returned only when no type was found in that value. Null means
   * nothing was set.
   */
  private String getStyleList(Object oStyle) {
    String rv = null;
	
    String liststyle[] = getStyleValues(oStyle, new String[]{"list-style", "list-style-image"});
    if (liststyle != null && liststyle.length > 0) {
      for (String value: liststyle) {
        if (value == null)
          continue;
        String[] values = splitStyleValues(value);
        for (String val : values) {
          String url = this.getCSSURI(val);
          if (url != null) {
            debugOut("list-style: url " + url);
            return getSrc(this.urlBase, url).toString();
          }
        }
      }
    }
    
    liststyle = getStyleValues(oStyle, new String[]{"list-style", "list-style-type"});
    rv = null;
    boolean hasNone = false;
    for (String value: liststyle) {
        if (value == null)
            continue;
        for (String val: splitStyleValues(value)) {
          if (val.equals("none")) {
            hasNone = true;
          } else if (val.startsWith("url") || val.equals("inherit") || val.equals("inside") || val.equals("outside")) {
            continue;
          } else if (val.equals("disc")) {
            rv = val;
          } else if (val.equals("circle")) {
            rv = val;
          } else if (val.equals("square")) {
            rv = val;
          } else {
            rv = "decimal";
          }
        }
        if (rv != null)
          break;
        if (hasNone)
          return "none";
    }
    
    return rv;
  }

  /**
   * Returns one value per property, aligned with the request. Later declarations replace earlier
   * ones, but an "!important" declaration is kept, because its slot is cleared from the lookup
   * list. If the last declaration matched was the second property, the pair is swapped so callers
   * test the more specific value first; every caller here passes exactly two properties.
   */
  private String[] getStyleValues(Object oStyle, String[] properties) {
    String[] rv = new String[properties.length];
    
    int last = -1;
    Object style = oStyle instanceof String ? oStyle : getAttributeValue(oStyle, "style");
    List<String> propertylist= Arrays.asList(properties.clone());
    for (int k=0; k < propertylist.size(); k++) {
      propertylist.set(k, propertylist.get(k).trim().toLowerCase());
    }
    if (style != null) {
      String[] rules = style.toString().split(";");
      for (String rule : rules) {
        int i = rule.indexOf(":");
        if (i > 0) {
          int j = propertylist.indexOf(rule.substring(0, i).trim().toLowerCase());
          if (j >= 0) {
            String val = rule.substring(i + 1).trim();
            if (val.endsWith("!important")) {
              rv[j] = val.substring(0, val.length() - "!important".length()).trim();
              last = j;
              propertylist.set(j, null);
            }
            else {
              rv[j] = val;
              last = j;
            }
          }
        }
      }
    }
    
    // For "background: red; background-color: blue" last is 1, so {"blue", "red"} is returned and
    // getStyleBGColor yields blue.
    if (last == 1) { // the specific property came last, so check it first
      rv = new String[] {rv[1], rv[0] };
    }

    return rv;
  }

  /**
   * Returns the raw inner text of the first url() token, unresolved; callers resolve it when
   * needed.
   */
  private String getStyleBGImage(Object oStyle) {
	    String rv = null;
	    String[] bgstyles = getStyleValues(oStyle, new String[] {"background", "background-image", });

	    for (String bgstyle : bgstyles) {
	      if (bgstyle == null)
	    	  continue;
	      for (String bg : splitStyleValues(bgstyle) ) {
	        String bgimage = getCSSURI(bg);
	        if (bgimage != null) {
	          rv = bgimage;
	          break;
	        }
	      }
	      if (rv != null) {
	        break;
	      }
	    }

	    return rv;
	  }

  /**
   * Returns the first token of either property that getColor turns into a colour, so "url(a.png)
   * #fff no-repeat" yields the colour for "#fff".
   */
  private Color getStyleBGColor(Object oStyle) {
    Color rv = null;
    String[] bgstyles = getStyleValues(oStyle, new String[] {"background", "background-color", });

    for (String bgstyle : bgstyles) {
      if (bgstyle == null)
        continue;
      for (String bg : splitStyleValues(bgstyle) ) {
        Color color = getColor(bg);
        if (color != null) {
          rv = color;
          break;
        }
      }
      if (rv != null) {
        break;
      }
    }

    return rv;
  }


  private Color getStyleColor(Object oStyle) {
    Color rv = null;

    Color color = getColor(getStyleValue(oStyle, "color"));
    if (color != null) {
      rv = color;
    }

    return rv;
  }

  /**
   * The first decisive token wins. For "font: italic bold 12px", italic is skipped and bold gives
   * TRUE. Numeric weights above 500 are bold, so 600 is TRUE and 400 or 500 are FALSE.
   */
  private Boolean getStyleFontBold(Object oStyle) {
    Boolean rv = null;

    String values[] = getStyleValues(oStyle, new String[]{"font", "font-weight"});
    for (String value: values) {
      if (value == null)
        continue;
      for (String val: splitStyleValues(value)) {
        val = val.trim().toLowerCase();
        if (val.equals("bold") || val.equals("bolder")) {
          rv = Boolean.TRUE;
          break;
        }
        else if (val.equals("normal") || val.equals("lighter")) {
          rv = Boolean.FALSE;
          break;
        }

        try {
          int weight = Integer.parseInt(val);
          if (weight > 500) {
            rv = Boolean.TRUE;
            break;
          }
          else {
            rv = Boolean.FALSE;
            break;
          }
        }
        catch (Exception e) {
          ; // not a number
        }
      }
      
      if (rv != null)
        break;
    }

    return rv;
  }
  /**
   * Splits a CSS value into tokens. A token is a quoted string, a run without quotes, spaces or
   * parentheses, a comma-separated list of those, or a call like rgb(1, 2, 3). So "url('a b.png')
   * no-repeat" gives two tokens, and "Arial, sans-serif" stays one token. Each match has a single
   * group.
   */
  public static String[] splitStyleValues(String str) {
    if (splitStyleValuesPattern == null) {
      String name = "\"(?:[^\"]|\\\")*\"";
      String sQname = "'(?:[^']|\\')*'";
      String blanklist = "[^'\"\\s\\(\\)]+";
      String sStylevalue = "(?:"+name+"|"+sQname+"|"+blanklist+")";
      String sStylevaluelist = "(?:"+sStylevalue+"\\s*,\\s*)*"+sStylevalue;
      String sCallvalue = "\\w+" + "\\(" + "\\s*"+sStylevaluelist+"\\s*" + "\\)" ;
      String sVal = "("+sCallvalue+"|"+sStylevaluelist+")";
      String patb = "\\s*"+sVal+"\\s*";
      splitStyleValuesPattern = Pattern.compile(patb);
    }
    
    Matcher m = splitStyleValuesPattern.matcher(str);
    List<String> values = new ArrayList<String>();
    while (m.find()) {
      for (int i=1; i <= m.groupCount(); i++) {
        String s = m.group(i);
        if (s != null) {
           values.add(s);
        }
      }
    }
    return values.toArray(new String[values.size()]);
  }

  /**
   * Checks font then font-style, with the same order swap as getStyleValues; italic or oblique
   * give TRUE, normal gives FALSE.
   */
  private Boolean getStyleFontItalic(Object oStyle) {
    Boolean rv = null;
    for (String values: getStyleValues(oStyle, new String[] {"font", "font-style", })) {
      if (values == null)
        continue;
      for (String val: splitStyleValues(values)) {
        val = val.toLowerCase();
        if (val.equals("italic") || val.equals("oblique")) {
          rv = Boolean.TRUE;
          break;
        }
        else if (val.equals("normal")) {
          rv = Boolean.FALSE;
          break;
        }
      }

      if (rv != null)
        break;
    }

    return rv;
  }

  /**
   * Only the first property value present is used. Commas become spaces so each family is its own
   * token. The first family is kept unless a generic family appears, so "Georgia, serif" gives
   * "serif" and "Verdana, Arial" gives "verdana".
   */
  private String getStyleFontName(Object oStyle) {
    String rv = null;
    for (String values: getStyleValues(oStyle, new String[] {"font", "font-family", })) {
      if (values == null)
        continue;

      // prefer first stated font; but let generic entries override if found.
      String simpleFont = null;
      for (String val : splitStyleValues(values.replace(',', ' ').toLowerCase())) {
        val = val.trim();
        if (val.endsWith(",")) {
          val = val.substring(0, val.length()-1).trim();
        }
        if (val.startsWith(",")) {
          val = val.substring(1).trim();
        }
        if (simpleFont == null && val.length() > 0) {
          simpleFont = val;
        }
        if (val.equals("serif") ||
            val.equals("sans-serif") ||
            val.equals("cursive") ||
            val.equals("fantasy") ||
            val.equals("monospace")
        ) {
          simpleFont = val;
          break;
        }
      }
      rv = simpleFont;
      break;
    }

    return rv;
  }

  /**
   * Keywords map to point sizes: xx-small 10, x-small 11, small 13, medium 15, large 17, x-large
   * 22, xx-large 26. "larger" and "smaller" return null at once. A line height after a slash is
   * cut, so "12px/1.5" gives 12. Lengths that are not positive are ignored.
   */
  private Integer getStyleFontSize(Object oStyle) {
    Integer rv = null;
    for (String values: getStyleValues(oStyle, new String[]{"font", "font-size"})) {
      if (values == null)
        continue;
      for (String valRaw: splitStyleValues(values)) {
        String val = valRaw.toLowerCase();
        if (val.equals("xx-small")) {
          rv = Integer.valueOf(10);
          break;
        }
        else if (val.equals("x-small")) {
          rv = Integer.valueOf(11);
          break;
        }
        else if (val.equals("small")) {
          rv = Integer.valueOf(13);
          break;
        }
        else if (val.equals("medium")) {
          rv = Integer.valueOf(DEFAULT_TEXT_SIZE);
          break;
        }
        else if (val.equals("large")) {
          rv = Integer.valueOf(17);
          break;
        }
        else if (val.equals("x-large")) {
          rv = Integer.valueOf(22);
          break;
        }
        else if (val.equals("xx-large")) {
          rv = Integer.valueOf(26);
          break;
        }
        else if (val.equals("larger")) {
          return null;
        }
        else if (val.equals("smaller")) {
          return null;
        }

        int slash = val.indexOf('/');
        if (slash > 0) {
          val = val.substring(0, slash);
        }

        Integer length = getCSSLength(val);
        if (length != null && length > 0) {
          rv = length;
          break;
        }
      }

      if (rv != null)
        break;
    }

    return rv;
  }


  /**
   * The last two characters must be a unit, scaled to points: in 72, cm 72/2.54, mm 72/25.4, pc
   * 12, pt and px 1. Other units, percentages and bare numbers give null, and the product is
   * truncated, so "2cm" gives 56 and "5mm" gives 14.
   */
  public static Integer getCSSLength(String val) {
    // even though CSS supports sub-pixel precision, we're going
    // to return an integral.
    double scale = 1.0;
    if (val.endsWith("in")) {
      scale = 72;
    }
    else if (val.endsWith("mm")) {
      scale = 72/25.4;
    }
    else if (val.endsWith("cm")) {
      scale = 72/2.54;
    }
    else if (val.endsWith("pt")) {
      // base
      scale = 1;
    }
    else if (val.endsWith("pc")) {
      scale = 12;
    }
    else if (val.endsWith("px")) {
      // pixel is indeterminate in this context; treated as a point.
      scale = 1;
    }
    else {
      scale = -1;
    }

    if (scale <= 0) {
      return null;
    }

    try {
      double num = Double.parseDouble(val.substring(0,val.length()-2));
      return new Integer((int)(scale*num));
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns what lies between the first "(" and the last ")" of a url() value, without matching
   * outer quotes, so url("a.png") gives a.png; any other value gives null.
   */
  private String getCSSURI(String values) {
    String rv = null;
    if (values != null && values.trim().toLowerCase().startsWith("url")) {
      int p1 = values.indexOf("(");
      int p2 = values.lastIndexOf(")");

      if (p1 > 0 && p2 > 0) {
        String suburl = values.substring(p1+1,p2).trim();
        if (suburl.startsWith("\"") && suburl.endsWith("\"")) {
          suburl = suburl.substring(1,suburl.length()-1);
        }
        else if (suburl.startsWith("'") && suburl.endsWith("'")) {
          suburl = suburl.substring(1,suburl.length()-1);
        }
        rv = suburl;
      }
    }

    return rv;
  }

  private Color getColor(String s) {
    return ColorHelper.getColor(s);
  }

  /**
   * Only acts when a table row is open. Row and column spans default to 1 when missing or
   * non-numeric, because "null" fails to parse. The new cell's first row becomes currentRow, so
   * the cell's content goes inside it, and the cell's colour and alignment are stored on the stack
   * top for its text.
   */
  private void newTableCell(String tagName, Object attr) {
    boolean header = false;
    if (tagName.equals("TH"))
      header = true;

    Object bgcolor = getAttributeValue(attr, "bgcolor");
    Color bgcolor2 = null;
    if (bgcolor != null) {
      bgcolor2 = getColor(bgcolor.toString());
    }

    // A bgcolor attribute that getColor can read beats the style background colour.
    if (bgcolor2 == null) {
      Color styleColor = this.getStyleBGColor(attr);
      if (styleColor != null)
        bgcolor2 = styleColor;
    }

    Object oRowspan = getAttributeValue(attr, "rowspan");
    Object oColspan = getAttributeValue(attr, "colspan");

    HTMLRow temp = tableRowStack.peek();
    if (temp instanceof HTMLTableRow) {
      HTMLTableRow currentTableRow = (HTMLTableRow) temp;
      Integer rowspan = 1;
      try {
        rowspan = Integer.valueOf(String.valueOf(oRowspan));
      } catch(Exception e) {}
      Integer colspan = 1;
      try {
        colspan = Integer.valueOf(String.valueOf(oColspan));
      } catch(Exception e) {}
      
      // Cell alignment starts from the row now receiving chunks; an align attribute or style
      // text-align then overrides it.
      int align = currentRow.align;
      {
        Object align2 = getAttributeValue(attr, "align");
        if (align2 == null || align2.toString().trim().length()==0)
          align2 = getStyleValue(attr,"text-align");

        if (align2 != null) {
          String alignValue = align2.toString();
          if ("right".equalsIgnoreCase(alignValue)) {
            align = 1;
          } else if ("center".equalsIgnoreCase(alignValue)) {
            align = 0;
          } else if ("left".equalsIgnoreCase(alignValue)) {
            align = -1;
          }
        }
      }

      String width = (String)getAttributeValue(attr, "width");
      if (width == null || width.trim().length()==0)
        width = getStyleValue(attr,"width");

      String height = (String) getAttributeValue(attr,"height");
      if (height == null || height.trim().length() == 0) {
        height = getStyleValue(attr,"height");
      }

      // Background image of the nearest block Styles, resolved against the base when possible.
      String bg = getBlockBG();
      if (bg != null) {
        try {
          bg = getSrc(this.urlBase, bg);
        }
        catch (Exception e) {
          ;
        }
      }
      
      HTMLTableCell newCell = currentTableRow.addCell(
          header, rowspan, colspan, width, height, 
          bgcolor2, getBlockBGPosition(), getBlockBGRepeat(), 
          bg);
      newCell.align = align;

      this.currentRow = newCell.rows.get(0);
      addStyle(null, null, null, null, null, null, bgcolor2, null, Integer.valueOf(align));
    }
  }
  
  /**
   * A String argument is read as style text itself; anything else is read as an attribute set
   * whose style attribute is searched.
   */
  public static String getStyleValue(Object oStyle, String propertyName) {
    if (oStyle instanceof String) {
      return getStyleValue((String)oStyle, propertyName);
    }

    Object style = getAttributeValue(oStyle, "style");
    if (style == null)
      return null;
    else
      return getStyleValue(style.toString(), propertyName);
  }

  /**
   * Property names match case-insensitively, and the last declaration wins unless an "!important"
   * one comes first, which returns at once. "color:red;color:blue" gives blue, while "color:red
   * !important;color:blue" gives red.
   */
  public static String getStyleValue(String style, String propertyName) {
    String rv = null;
    if (style != null && propertyName != null) {
      String[] rules = style.split(";");
      for (String rule : rules) {
        int i = rule.indexOf(":");
        if (i > 0 && rule.substring(0, i).trim().equalsIgnoreCase(propertyName)) {
          rv = rule.substring(i + 1).trim();
          if (rv.endsWith("!important")) {
            return rv.substring(0, rv.length() - "!important".length()).trim();
          }
        }
      }
    }

    return rv;
  }

  /**
   * Keeps linkSrc as "name\thref". A name is added in front of the current target, so "sec" with a
   * linkSrc holding an href gives "sec\t" followed by that href. A null name strips the existing
   * name, leaving "\t" plus the href. With both null nothing changes.
   */
  private void setAnchor(String name) {
    if (name == null && linkSrc == null)
      return;
    if (linkSrc == null)
      linkSrc = "";
    if (name == null)
      name = "";
    int tabIdx = linkSrc.indexOf('\t');
    if (tabIdx >= 0) {
      if (name.length() > 0) {
        // keep the previous anchor as its own empty chunk
        currentRow.add(new HTMLTextChunk("", null, false, false, getTextSize(),
            null, null, -1, -1, null, (linkSrc.substring(0, tabIdx) + "\t"), false, false));
      }
      // The earlier name is dropped here, whether or not it was kept as an empty chunk above.
      linkSrc = linkSrc.substring(tabIdx + 1);
    }
    linkSrc = (name + "\t" + linkSrc);
  }

  private void setSelected(String option_value) {
    // Nothing is recorded when no SELECT is open.
    if (this.select != null) {
      int p2 = this.select.indexOf("\n");
      if (p2 < 0) {
        p2 = this.select.length();
      }
      // Replaces the first line of the select descriptor, up to the first newline, with the
      // selected value. Text of the first line up to and including its first tab is kept; with no
      // tab there, nothing before the value is kept. For example, "x\nA\ta" with value "a" gives
      // "a\nA\ta".
      this.select = this.select.substring(0, this.select.substring(0, p2).indexOf("\t") + 1) + option_value + this.select.substring(p2);
    }
  }

  /**
   * Each option becomes one more line, "label\tvalue", after the first selected-value line.
   */
  private void addSelectOption(String name, String value) {
    this.select = this.select + "\n" + name + "\t" + value;
  }

  /**
   * Reads one attribute from any of the three supported containers, and returns null for any other
   * type. jsoup returns an empty string for a missing key, which is why callers test for blank
   * values as well as null.
   */
  @SuppressWarnings("rawtypes")
  private static Object getAttributeValue(Object a, Object key) {
    if (a instanceof MutableAttributeSet) {
      return ((MutableAttributeSet)a).getAttribute(key);
    }
    else if (a instanceof Attributes) { // jsoup
      return ((Attributes)a).get(String.valueOf(key));
    }
    else if (a instanceof HashMap) {
      return ((HashMap)a).get(key);
    }
    else {
      return null;
    }
  }

  /**
   * Enumerates attribute names: Swing names directly, jsoup keys through an adapter over its
   * iterator. A HashMap or any other type gives null.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private Enumeration getAttributeEnumeration(Object a) {
    if (a instanceof MutableAttributeSet) {
      return ((MutableAttributeSet)a).getAttributeNames();
    }
    else if (a instanceof Attributes) {
      return new Enumeration<String>() {
        Iterator<Attribute> iter = ((Attributes)a).iterator();
        
        @Override
        public boolean hasMoreElements() {
          return iter.hasNext();
        }
  
        @Override
        public String nextElement() {
          return iter.next().getKey();
        }
      };
    }
    else if (a instanceof HashMap) {
      debugOut("WHOOPS - calling getAttributeEnumeration on a HashMap'd attribute set!");
      return null;
    }
    else {
      return null;
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.text.html.HTMLEditorKit.ParserCallback#handleSimpleTag(javax.swing.text.html.HTML.Tag,
   * javax.swing.text.MutableAttributeSet, int)
   */
  @Override
  public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
    // Null tags are skipped, as in handleStartTag.
    if (t == null)
      return;
    handleSimpleTag(t.toString().toUpperCase(), t.breaksFlow(), a);
  }

  /**
   * Handles void elements. Inside an ignored region all of them are dropped. A block display
   * starts a new row first. Page-level tags (BASE, LINK icons, META) set public fields, while A,
   * INPUT, HR, IMG and media tags add chunks to the current row.
   */
  public void handleSimpleTag(String tagName, boolean breaksFlow, Object a) {
    if (ignoreUntil != null)
      return;

    String display = getStyleValue(a, "display");
    if (this.isDisplayBlock(display, breaksFlow) && inBody) {
      newRow();
    }

    if (tagName.equals("BASE")) {
      String href = getAttributeString(a, "href");
      baseURL = getURL(urlBase, href);
    }
    
    if (tagName.equals("FRAME") || tagName.equals("IFRAME")) {
      handleFrameTag(tagName, a);
    }

    if (tagName.equals("LINK")) {
      String rel = getAttributeString(a, "rel");
      if (rel != null)
        rel = rel.toLowerCase();
      // Only icon-type rel values are considered, compared in lower case.
      if (rel != null && ("icon".equals(rel) || "shortcut icon".equals(rel) || 
          "apple-touch-icon".equals(rel) || "apple-touch-icon-precomposed".equals(rel))) {
        String href = getAttributeString(a, "href");
        String type = getAttributeString(a, "type");
        if (type != null)
          type = type.toLowerCase();
        // An icon is taken when its type is PNG, GIF or JPG, or when its href ends in one of those
        // extensions in any case.
        boolean isImage = type != null && (type.equals("image/png") || type.equals("image/gif") || type.equals("image/jpg"));
        if (href != null && href.trim().length() > 0 && (isImage ||
            href.toUpperCase().endsWith(".PNG") || href.toUpperCase().endsWith(".JPG") || href.toUpperCase().endsWith(".GIF"))) {
          icon = getURL(urlBase, href);
        }
      }
    } else if (tagName.equals("META")) {
      String httpEquiv = getAttributeString(a, "http-equiv");
      if (httpEquiv != null)
        httpEquiv = httpEquiv.toLowerCase();
      if (httpEquiv != null && httpEquiv.equals("refresh")) {
        refresh = getAttributeString(a, "content");
        debugOut("META http-equiv REFRESH is " + refresh);
      }
      // An itemprop image on a META tag is used only while no icon has been found.
      if (icon == null) {
        // fall back to an itemprop image as the icon
        String itemProp = getAttributeString(a, "itemprop");
        if (itemProp != null && itemProp.toLowerCase().equals("image")) {
          String content = getAttributeString(a, "content");
          if (content != null && content.trim().length() > 0) {
            icon = getURL(urlBase, content);
          }
        }
      }
    }

    // A self-closed A with a name adds an empty chunk carrying the anchor, then setAnchor(null)
    // removes the name so later chunks do not repeat it.
    if (tagName.equals("A")) {
      String name = null;
      Enumeration e = getAttributeEnumeration(a);
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("name")) {
          name = getAttributeValue(a, key).toString();
        }
      }
      if (name != null) {
        setAnchor(name);
        currentRow.add(new HTMLTextChunk("", null, false, false,
            getTextSize(), null, null, -1, -1, null, this.linkSrc, false, false));
        setAnchor(null);
      }
    }
    else if (tagName.equals("INPUT")) {
      // Submit and image inputs mean the form already has a way to submit. Text-like inputs,
      // meaning anything not hidden, button, checkbox or radio, mark it as needing a generated
      // button, but only while undecided.
      HTMLFormInput input = new HTMLFormInput(form, getAttributeMap(a),
          getTextFont(), getBold(), getItalic(), getTextSize());
      if (input.type != null
          && (input.type.equalsIgnoreCase("submit") || input.type.equalsIgnoreCase("image"))) {
        this.formNeedsSubmitButton = Boolean.FALSE;
      }
      else if (this.formNeedsSubmitButton == null && (input.type == null
              || !input.type.equalsIgnoreCase("hidden") && !input.type.equalsIgnoreCase("button")
                  && !input.type.equalsIgnoreCase("checkbox") && !input.type.equalsIgnoreCase("radio"))) {
        this.formNeedsSubmitButton = Boolean.TRUE;
      }
      this.currentRow.add(input);
    }
    else if (tagName.equals("HR")) {
      // A width ending in "%" sets a percentage, for example "50%" gives 50 with pixel width -1. A
      // plain number sets pixels. Only when neither is given is style width tried, in the same
      // order.
      int width = -1; 
      int height = -1;
      float perWidth = 0;
      Enumeration e = getAttributeEnumeration(a);
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("width")) {
          String tmp = getAttributeValue(a, key).toString();
          try {
            if (tmp.trim().endsWith("%")) {
              perWidth = (new Float(tmp.trim().substring(0, (tmp.trim()).length()-1))).floatValue();
            }
            else {
              width = (new Integer(tmp)).intValue();
            }
          }
          catch (NumberFormatException ee) {
            ;
          }
        }
        else if (key.toString().equalsIgnoreCase("height")) {
          try {
            height = (new Integer(getAttributeValue(a, key).toString())).intValue();
          }
          catch (NumberFormatException ee) {
            ;
          }
        }
      }
      
      if (width < 0 && perWidth <= 0) {
        String style = getStyleValue(a, "width");
        try {
          if (style != null && style.trim().endsWith("%")) {
            perWidth = (new Float(style.trim()
                      .substring(0, (style.trim()).length()-1)))
                      .floatValue();
          } else {
            width = getStyleSize(a, "width");
          }
        } catch(NumberFormatException ee) {}
      }
      
      if (height < 0)
        height = getStyleSize(a, "height");

      // A rule always ends its row, so content after it starts on a new line.
      this.currentRow.add(new HTMLHRChunk(perWidth, width, height));
      newRow();
    } 
    else if (tagName.equals("IMG")) {
      // Image size comes from numeric attributes, else from pixel sizes in the style. Inside a
      // BUTTON the image links to "BUTTON:" plus the button descriptor, which also means the form
      // has a submit. setAnchor(null) then drops the anchor name so it only marks this chunk.
      String src = null;
      String alt = null;
      int width = -1;
      int height = -1;
      Enumeration e = getAttributeEnumeration(a);
      while (e.hasMoreElements()) {
        Object key = e.nextElement();
        if (key.toString().equalsIgnoreCase("src")) {
          src = getAttributeValue(a, key).toString();
        }
        else if (key.toString().equalsIgnoreCase("width")) {
          try {
            width = (new Integer(getAttributeValue(a, key).toString())).intValue();
          }
          catch (NumberFormatException ee) {
            ;
          }
        }
        else if (key.toString().equalsIgnoreCase("height")) {
          try {
            height = (new Integer(getAttributeValue(a, key).toString())).intValue();
          }
          catch (NumberFormatException ee) {
            ;
          }
        }
        else if (key.toString().equalsIgnoreCase("alt")) {
          alt = getAttributeValue(a, key).toString();
        }
      }
      
      if (width < 0)
        width = getStyleSize(a, "width");
      if (height < 0)
        height = getStyleSize(a, "height");
      
      if (src != null) {
        String linkSrc2 = this.linkSrc;
        if (buttonName != null) {
          formNeedsSubmitButton = Boolean.FALSE;
          linkSrc2 = "BUTTON:" + buttonName;
        }
        
        currentRow.add(new HTMLImageChunk(getSrc(urlBase, src),
            width, height, linkSrc2,
            alt));
        setAnchor(null);
      }
    }
    else if (tagName.equals("SOURCE")) {
      this.handleSourceTag(a);
    } else if (tagName.equals("VIDEO")) {
      // A self-closed VIDEO or AUDIO has no SOURCE children, so the source state is reset at once
      // and text is not swallowed afterwards.
      this.handleVideoTag(a);
      this.sourceTagChunk = null;
      this.sourceTagTypeTest = 0;
    } else if (tagName.equals("AUDIO")) {
      this.handleAudioTag(a);
      this.sourceTagChunk = null;
      this.sourceTagTypeTest = 0;
    }
  }
  
  /**
   * Only pixel values count: "120px" gives 120, while "50%", "10em" or a missing property give -1.
   */
  private int getStyleSize(Object a, String propertyname) {
    String value = getStyleValue(a, propertyname);
    if (value != null && value.trim().endsWith("px")) {
      try {
          value = (value.trim()).substring(0, (value.trim()).length()-2).trim();
          return (new Integer(value)).intValue();
      } catch(NumberFormatException ee) {}
    }
    return -1;
  }

  /**
   * The debug level is read once from an integer system property, defaulting to 0, and cached.
   */
  private static void debugOut(Object o) {
    if (debuglevel == null) {
        debuglevel = Integer.getInteger("com.tivo.hme.sdk.debug.level",0);
    }
    if (debuglevel.intValue() > 0) {
      System.out.println(o);
    }
  }

  /**
   * 
   * @param a
   * @param name
   * @return return string (possibly empty if present but empty), or null if missing
   */
  private String getAttributeString(Object a, String name) {
    Object o = getAttributeValue(a, name);
    return o == null ? null : String.valueOf(o);
  }

  /**
   * Builds an insertion-ordered map of attribute names to string values; null or any other
   * container type gives an empty map.
   */
  private HashMap<String,String> getAttributeMap(Object a) {
    LinkedHashMap<String,String> map = new LinkedHashMap<String,String>(); 
    if (a instanceof MutableAttributeSet) {
      MutableAttributeSet as = (MutableAttributeSet)a;
      Enumeration e = as.getAttributeNames();
      while (e.hasMoreElements()) {
        Object o = e.nextElement();
        Object o2 = as.getAttribute(o);
        map.put(String.valueOf(o),String.valueOf(o2));
      }
    }
    else if (a instanceof Attributes) {
      Iterator<Attribute> e = ((Attributes)a).iterator();
      while (e.hasNext()) {
        Attribute at = e.next();
        map.put(at.getKey(), at.getValue());
      }
    }
    return map;
  }

  /**
   * @param src
   * @return
   */
  private String getSrc(URL url, String src) {
	  // Spaces become %20 and the result is resolved against the base, so "c d.png" on a page in
	  // directory /a/ gives ".../a/c%20d.png". If resolution fails, the trimmed and encoded text
	  // comes back instead of null.
	  if (src == null)
		  return null;
    try {
        src = src.trim().replaceAll(" ", "%20");
        return new URL(url, src).toString();
    } catch (MalformedURLException e) {
      debugOut(e);
    }
    return src;
	}
  
  /**
   * Same resolution as getSrc but returns a URL, with null when resolution fails.
   */
  private URL getURL(URL url, String src) {
    if (src == null)
      return null;
    try {
        src = src.trim().replaceAll(" ", "%20");
        return new URL(url, src);
    } catch (MalformedURLException e) {
      debugOut(e);
    }
    return null;
  }

  /* (non-Javadoc)
   * @see javax.swing.text.html.HTMLEditorKit.ParserCallback#handleEndTag(javax.swing.text.html.HTML.Tag,
   * int)
   */
  @Override
  public void handleEndTag(HTML.Tag t, int pos) {
    // Null tags are skipped, so they pop nothing, matching handleStartTag.
    if (t == null)
      return;
    handleEndTag(t.toString().toUpperCase(), t.breaksFlow());
  }

  public void handleEndTag(String tagName, boolean breaksFlow) {
    // The end tags of ignored elements are not popped, because their start tags leave nothing pushed.
    if (ignoreUntil != null && tagName.equals(ignoreUntil)) {
      // A hidden DIV holding one DIV goes from depth 1 to 2 on the inner start, and from 2 to 1 to
      // 0 on the two ends, so the region closes only at the outer end.
      ignoreDepth--;
      if (ignoreDepth <= 0) {
        ignoreUntil = null;
      }
      return;
    }
    
    // Every other end tag pops one entry, pairing with the single push made by its start tag.
    this.popStyle();

    // Leaving the media element stops SOURCE handling and lets text through again.
    if (tagName.equals("VIDEO") || tagName.equals("AUDIO")) {
      this.sourceTagChunk = null;
      this.sourceTagTypeTest = 0;
    }
    else if (tagName.equals("BODY")) {

      // The flag is still set when TITLE had no text, so the title becomes null.
      if (title != null && title.equals(TITLE_FLAG_VALUE)) {
        title = null;
      }

      inBody = false;
    }

    if (breaksFlow && inBody) {
      newRow();
    }

    if (tagName.equals("UL")) {
      inList = false;
    }
    else if (tagName.equals("SELECT")) {
      // A select makes the form need a submit button if nothing has decided that yet.
      if (this.formNeedsSubmitButton == null) {
        this.formNeedsSubmitButton = Boolean.TRUE;
      }

      String selectType = "select-one";
      HashMap<String,String> selectAttrs = getAttributeMap(select_attributes);
      if (selectAttrs.containsKey("multiple")) {
        selectType = "select-multiple";
      }

      String name = getAttributeString(select_attributes, "name");
      HTMLFormSelect select2 = new HTMLFormSelect(form, selectAttrs, name, selectType, select,
          getTextFont(), getBold(), getItalic(),
          getTextSize());
      currentRow.add(select2);

      option_value = null;
      select = null;
      select_attributes = null;
    }
    else if (tagName.equals("OPTION")) {
      // An OPTION whose text never arrived is added with an empty label.
      if (this.option_value != null) {
        addSelectOption("", this.option_value);
        this.option_value = null;
      }
    }
    else if (tagName.equals("FORM")) {
      // The generated submit button uses three quarters of the current text size, for example 15
      // gives 11.
      if (this.formNeedsSubmitButton != null && this.formNeedsSubmitButton.booleanValue()) {
        HashMap<String,String> h = new HashMap<String,String>();
        h.put("type", "submit");
        currentRow.add(new HTMLFormInput(form, h,
            getTextFont(), getBold(), getItalic(),
            (int)(getTextSize()*0.75)));
      }

      this.form = null;
      this.formNeedsSubmitButton = null;
    }
    else if (tagName.equals("TEXTAREA")) {
      // A textarea with no text callback is added here with empty content; one that had text was
      // already added and cleared by handleText.
      if (this.form_textarea != null) {
        if (this.formNeedsSubmitButton == null) {
          this.formNeedsSubmitButton = Boolean.TRUE;
        }
        HashMap<String,String> attrs = getAttributeMap(textarea_attributes);
        HTMLFormTextarea textarea = new HTMLFormTextarea(this.form_textarea, "", this.form, attrs,
            getTextFont(), getBold(), getItalic(),
            getTextSize());
        currentRow.add(textarea);
      }
      this.form_textarea = null;
      this.textarea_attributes = null;
    }
    else if (tagName.equals("PRE")) {
      preFormatted = false;
    }
    else if (tagName.equals("A")) {
      // An empty chunk carrying the link closes the link's run in the row before linkSrc is
      // cleared.
      currentRow.add(new HTMLTextChunk("", null, false, false, getTextSize(),
          null, null, -1, -1, null, this.linkSrc, false, false));
      this.linkSrc = null;
    }
    else if (tagName.equals("BUTTON")) {
      buttonName = null;
    } 
    else if (this.isLayingOutTables && tagName.equals("TABLE") ) {
      // Ending a table clears the whole table stack, so the following row goes to the top-level
      // list.
      if (currentTable.size() > 0)
        currentTable.clear();
      newRow();
    }
  }

  /* (non-Javadoc)
   * @see javax.swing.text.html.HTMLEditorKit.ParserCallback#handleText(char[], int)
   */
  @Override
  public void handleText(char[] data, int pos) {
    // Swing text is passed as both the plain and the preformatted form.
    String s = new String(data);
    handleText(s, s);
  }

  /**
   * Routes text by state, in this order: ignored or inside media (dropped), title, option label,
   * textarea content, and body text. Outside the body and these cases text is dropped.
   */
  public void handleText(String str, String preStr) {
    if (ignoreUntil != null)
      return;
    if (sourceTagChunk != null)
      return; // video tag has no anchor text
    
    if (this.title != null && this.title.equals(TITLE_FLAG_VALUE)) {
      this.title = str;
    }
    else if (this.select != null && this.option_value != null) {
      // An OPTION without a value attribute submits its text.
      if (this.option_value.startsWith("null - ")) {
        // The placeholder is replaced wherever setSelected put it, and the option's value becomes
        // its trimmed text.
        this.select = this.select.replace(this.option_value, str.trim());
        this.option_value = str.trim();
      }
      addSelectOption(str, this.option_value);
      this.option_value = null;
    }
    else if (this.form_textarea != null) {
      if (this.formNeedsSubmitButton == null) {
        this.formNeedsSubmitButton = Boolean.TRUE;
      }
      HashMap<String,String> attrs = getAttributeMap(textarea_attributes);
      HTMLFormTextarea textarea = new HTMLFormTextarea(this.form_textarea, str, this.form, attrs,
          getTextFont(), getBold(), getItalic(), getTextSize());
      currentRow.add(textarea);
      this.form_textarea = null;
      this.textarea_attributes = null;
    }
    else if (inBody) {
      // Text inside a BUTTON links to "BUTTON:" plus the button descriptor and marks the form as
      // already having a submit.
      String linkSrc2 = this.linkSrc;
      if (buttonName != null) {
        formNeedsSubmitButton = Boolean.FALSE;
        linkSrc2 = "BUTTON:" + buttonName;
      }

      // Each line of preformatted text gets its own row. For "a\nb\nc", "a" joins the current row,
      // "b" goes on a new row, and "c" goes on a further row through the chunk below. For "a\n",
      // split drops the trailing empty part, so "a" is added and an empty chunk follows on a new
      // row.
      if (this.preFormatted && preStr.indexOf("\n") > -1) {
        String[] text = preStr.split("\\n");
        debugOut("preformatted splitting into " + text.length + " rows");
        if (text.length > 0)
          currentRow.add(newTextChunk(text[0], linkSrc2));
        for (int i = 1; i < text.length-1; i++) {
          String line = text[i];
          newRow();
          currentRow.add(newTextChunk(line, linkSrc2));
        }
        newRow();
        // the last line goes into the chunk added below
        if (text.length > 1)
          str = text[text.length-1];
        else
          str = "";
      }

      HTMLTextChunk htmlchunk = this.newTextChunk(str, linkSrc2);
      currentRow.add(htmlchunk);

    }
  }
  
  /**
   * Background colour and image are left off the chunk when they equal the row's own, since the
   * row already paints them; repeat and position are only looked up when an image remains.
   */
  private HTMLTextChunk newTextChunk(String text, String linkSrc2) {
    Color bgcolor = this.getBGColor();
    String bg = this.getBG();
    int bgrepeat = 3;
    int bgposition = 0;
    if (currentRow != null) {
      if (currentRow.bgcolor != null && currentRow.bgcolor.equals(bgcolor))
        bgcolor = null;
      if (currentRow.bg != null && currentRow.bg.equals(bg))
        bg = null;
    }
    if (bg != null) {
      bgrepeat = getBGRepeat();
      bgposition = getBGPosition();
    }
    HTMLTextChunk htmlchunk = new HTMLTextChunk(text, 
        getTextFont(), getBold(), getItalic(), getTextSize(),
        getTextColor(),	bgcolor, bgposition, bgrepeat, bg, 
        linkSrc2, false, this.isLocalColor());
    return htmlchunk;
  }

  /**
   * Leaving a table row pops it from the row stack. Inside a table the new row goes into the last
   * cell of the current or open table row. If the table row has no chunks, or there is no open
   * row, nothing is added and currentRow stays. Outside tables the row goes to the top-level list.
   */
  private synchronized void newRow() {
    if (currentRow instanceof HTMLTableRow) {
    	if (this.tableRowStack.size() > 0) {
    		this.tableRowStack.pop();
    	}
    }
    
    if (this.currentTable != null && this.currentTable.size() > 0) {
    	HTMLTableCell currentCell = null;
    	if (this.currentRow instanceof HTMLTableRow) {
        if (((HTMLTableRow)this.currentRow).getHTMLChunks().size() > 0)
          currentCell = ((HTMLTableRow)this.currentRow).getLastCell();
    	} else if (this.tableRowStack.size() > 0) {
    	  currentCell = this.tableRowStack.peek().getLastCell();
    	}
      if (currentCell != null) {
        newRow(currentCell.rows);
      }
    } else {
      newRow(this.getRows());
    }
  }
  
  
  /**
   * The table row is tagged with the id of the innermost table and added to the top-level list
   * even for nested tables; link grouping restarts with it.
   */
  private synchronized HTMLTableRow newTableRow(int alignment, Color bgcolor, String bg) {
    if (currentRow instanceof HTMLTableRow) {
      if (this.tableRowStack.size() > 0) {
        this.tableRowStack.pop();
      }
    }
    this.currentRow = new HTMLTableRow(this.currentTable.peek());
    this.getRows().add(this.currentRow);
    this.tableRowStack.push((HTMLTableRow)this.currentRow);
    this.currentRow.align = alignment;
    this.currentRow.bgcolor = bgcolor;
    this.currentRow.bg = bg;
    this.currentlyCombiningLinks = 0;
    return (HTMLTableRow)this.currentRow;
  }

  /**
   * Adds the next row to the given list in one of three ways. A trailing empty row is replaced
   * rather than stacked. A single-link row is folded into the row before it while link grouping
   * applies. Otherwise a plain new row is added.
   */
  private synchronized void newRow(List<HTMLRow> rows2) {
    HTMLRow row1 = null;
    HTMLRow row2 = null;
    if (rows2.size() > 1) {
      row1 = rows2.get(rows2.size()-1);
    }
    if (rows2.size() > 2) {
      row2 = rows2.get(rows2.size()-2);
    }

    //  when combining links, this happens
    //  <a href='..'>xx</a> <a href='...'>yy</a> <a href='..'>zz</a>
    //  ^             ^     ^             ^
    //  row2       empty     row1       empty(currentRow)
    if (emptyRow(row1) && (currentlyCombiningLinks > 0 || (row2 != null && emptyRow(row2)))) {
      // The empty last row is swapped for a fresh one with the current block background and
      // alignment, so runs of blank rows collapse into one.
      this.currentRow = new HTMLRow();
      this.currentRow.bgcolor = getBlockBGColor();
      this.currentRow.bg = getBlockBG();
      this.currentRow.setBGProps(this.getBlockBGRepeat(), this.getBlockBGPosition());
      this.currentRow.align = getBlockAlign();
      rows2.remove(rows2.size()-1);
      rows2.add(this.currentRow);
    }
    // check if we should be combining links, that html has a single link in
    // it, and that the prototype link matches (same style,color, etc)
    else if (groupIndividualLinks
        && this.simpleLinkRow(row1) 
        && (currentlyCombiningLinks == 0 || this.getLinkSample(row1).sameBaseStyleAs(combiningLinkSample))
            && row2 != null 
            && (currentlyCombiningLinks > 0 || this.simpleLinkRow(row2) || this.emptyRow(row2))) {
      // previous line checks if prev row (row2) has html on it, if not, start a new row

      // combine with last two rows
      if (currentlyCombiningLinks == 0) {
        // The first merge of a group sets the style sample that later rows must match.
        combiningLinkSample = this.getLinkSample(row1);
      }

      // merge with previous line, only up to maxCombinedLinks rows
      if (currentlyCombiningLinks >= maxCombinedLinks) {
        // After 5 merges the counter drops to 1 without merging this time, so row1 stays and a new
        // group starts from it.
        currentlyCombiningLinks = 1; // avoids skipping row, but resets
      }
      else {
        currentlyCombiningLinks++;
        // No separator is added when row2 has no content, apart from anchors, so links are not
        // joined to nothing.
        if (!emptyRow(row2, true)) { // prevent joining ____ to ____
          if (linkSeparator.startsWith("http")) { // separator is an image
            row2.add(new HTMLImageChunk(linkSeparator, 16, 16, null, null));
          }
          else {
            row2.add(new HTMLTextChunk(linkSeparator, null, true, false, 15, Color.black,
                null, -1, -1, null, null, false, false));
          }
        }

        // row1's chunks move to the end of row2 and row1 is removed. Two rows holding links "a"
        // and "b" become one row "a", separator, "b", followed by a new empty row.
        for (HTMLChunk chunk : row1.getHTMLChunks()) {
          row2.add(chunk);
        }
        rows2.remove(rows2.size()-1);
      }

      this.currentRow = new HTMLRow();
      this.currentRow.bgcolor = getBlockBGColor();
      this.currentRow.bg = getBlockBG();
      this.currentRow.align = getBlockAlign();
      rows2.add(this.currentRow);
    }
    else {
      this.currentlyCombiningLinks = 0;
      this.currentRow = new HTMLRow();
      this.currentRow.bgcolor = getBlockBGColor();
      this.currentRow.bg = getBlockBG();
      this.currentRow.align = getBlockAlign();
      rows2.add(this.currentRow);
    }
    rows2.get(rows2.size()-1).mergeChunks();
  }
  
  /**
   * Returns the first text chunk whose link is non-null but blank; failing that, the last text
   * chunk in the row, or null if there is none.
   */
  private HTMLTextChunk getLinkSample(HTMLRow row2) {
    HTMLTextChunk sample = null;
    for (HTMLChunk h : row2.getHTMLChunks()) {
      if (h instanceof HTMLTextChunk) {
        sample = (HTMLTextChunk)h;
        if (((HTMLTextChunk)h).link != null && ((HTMLTextChunk)h).link.trim().length() == 0) {
          // found the link styling sample
          sample = (HTMLTextChunk)h;
          break;
        }
      }
    }
    return sample;
  }

  /**
   * True when the row has chunks, every chunk is text, and every non-blank chunk links to one
   * shared non-blank target. A row holding only blank text also returns true.
   */
  private boolean simpleLinkRow(HTMLRow row1) {
    if (row1 == null || row1.getHTMLChunks().size() == 0) {
      return false;
    }
    String lastLink = null;
    for (HTMLChunk html : row1.getHTMLChunks()) {
      if (html instanceof HTMLTextChunk) {
        if (((HTMLTextChunk)html).text == null || ((HTMLTextChunk)html).text.trim().length() == 0) {
          // blank text doesn't count
          continue;
        }
        if (((HTMLTextChunk)html).link == null || ((HTMLTextChunk)html).link.trim().length() == 0) {
        // not a link
        return false;
        }
        else if (lastLink != null && !((HTMLTextChunk)html).link.equals(lastLink)) {
          // more than one link on the row
          return false;
        }
        lastLink = ((HTMLTextChunk)html).link;
      }
      else {
        // not a text chunk
        return false;
      }
    }
    return true;
  }

  private boolean emptyRow(HTMLRow row) {
    return this.emptyRow(row, false);
  }

  /**
   * Null rows are not empty, and rows without chunks are. Text equal to the bullet string never
   * counts as content. Other non-blank text counts, and so does an anchor on blank text unless the
   * flag is true. Any image other than the bullet image, and any other chunk type, make the row
   * non-empty.
   */
  private boolean emptyRow(HTMLRow row, boolean anchorSignificant) {
    if (row == null)
      return false;
    if (row.getHTMLChunks().size() == 0) // no html
      return true;

    for (HTMLChunk o : row.getHTMLChunks()) {
      if (o instanceof HTMLTextChunk) {
        if (((HTMLTextChunk)o).text != null && !((HTMLTextChunk)o).text.equals(bulletImage)
            && (((HTMLTextChunk)o).text.trim().length()  != 0 || (!anchorSignificant && ((HTMLTextChunk)o).anchor != null))) {
          return false;
        }
      } else if (o instanceof HTMLImageChunk) {
        if (((HTMLImageChunk)o).src == null || !((HTMLImageChunk)o).src.equals(bulletImage)) {
          return false;
        }
      } else {
        return false;
      }
    }

    // items had no real text
    return true;
  }
 
  
  /**
   * jsoup entry for each node on the way down. Text nodes pass their normalised text and their
   * whole text, which keeps newlines for PRE. Void elements go to handleSimpleTag and all others
   * to handleStartTag, with BR and LI forced to block.
   */
  public void head(Node node, int depth) {
    if (node instanceof TextNode) {
      handleText(((TextNode)node).text(), ((TextNode)node).getWholeText());
    } else if (node instanceof Element) {
      Tag t = ((Element)node).tag();
      String tag = t.getName().toUpperCase();
      boolean blockelement = t.formatAsBlock();
      blockelement = formatAsBlock(tag, blockelement);
      
      if (t.isEmpty()) {
        handleSimpleTag(tag, blockelement, node.attributes());
      } else {
        handleStartTag(tag, blockelement, node.attributes());
      }
    }
  }

  private boolean formatAsBlock(String tag, boolean blockelement) {
    if (!blockelement && (tag.equals("BR") || tag.equals("LI")))
      blockelement = true;
    return blockelement;
  }
  
  /**
   * jsoup exit for each node. Void elements were fully handled in head. Others end with a block
   * flag that also honours the element's display style, then BR and LI are forced to block.
   */
  public void tail(Node node, int depth) {
    if (node instanceof Element) {
      Tag t = ((Element)node).tag();
      if (t.isEmpty()) {
        // simple or self-closing tag already processed
        return;
      }
      
      String tag = t.getName().toUpperCase();
      String styleValue = getStyleValue(node.attributes(), "display");
      boolean blockelement = t.formatAsBlock();
      blockelement = formatAsBlock(tag, isDisplayBlock(styleValue, blockelement));
      handleEndTag(tag, blockelement);
    }
  }

  /**
   * No display value, "inherit" and "table-cell" keep the given flag. "none" and anything starting
   * with "inline" (for example inline-block) give false. Every other value, such as block,
   * list-item or flex, gives true.
   */
  private boolean isDisplayBlock(String value, boolean breaksFlow) {
    boolean blocked = breaksFlow;
    if (value != null) {
      value = value.trim();
      if (value.equals("inherit"))
        blocked = breaksFlow;
      else if (value.equals("none") || value.startsWith("inline"))
        blocked = false;
      else if (value.startsWith("table-cell"))
        blocked = breaksFlow;
      else
        blocked = true;
    }
    return blocked;
  }

  public List<HTMLRow> getRows() {
    return this.rows;
  }
  
  /**
   * One entry per styled element. Font, size, colour, bold, italic and list fields inherit from
   * parent when null. Background and alignment inherit only when this entry is a block or the
   * parent is inline, so a SPAN inside a red DIV reports no background of its own.
   */
  public class Styles {
    private Color color;
    private Color bgcolor;
    private String bg;
    private Boolean bold;
    private Boolean italic;
    private Integer size;
    private String font;
    private Styles parent;
    private String list;
    private boolean isBlock;
    private Integer align;
    private Integer bgposition;
    private Integer bgrepeat;

    public Styles(Color c, Boolean b, Boolean i, Integer s, String f, String l, Styles p, Color bc, String bg, Integer bgrepeat, Integer bgposition, Integer alignment, boolean isBlock) {
      this.color = c;
      this.bold = b;
      this.italic = i;
      this.size = s;
      this.font = f;
      this.list = l;
      this.parent = p;
      this.bgcolor = bc;
      this.bg = bg;
      this.bgrepeat = bgrepeat;
      this.bgposition = bgposition;
      this.align = alignment;
      this.isBlock = isBlock;
    }

    public Boolean getBold() {
      if (this.bold == null && this.parent != null) {
        return this.parent.getBold();
      }
      return this.bold;
    }

    public Color getColor() {
      if (this.color == null && this.parent != null) {
        return this.parent.getColor();
      }
      return this.color;
    }

    /**
     * Walks up to the nearest block entry, this one included, and returns that entry's background
     * colour.
     */
    public Color getBlockBGColor() {
      Styles p = this;
      while (p != null && !p.isBlock) {
        p = p.parent;
      }
      return p == null ? null : p.getBGColor();
    }

    public String getBlockBG() {
      Styles p = this;
      while (p != null && !p.isBlock) {
        p = p.parent;
      }
      return p == null ? null : p.getBG();
    }

    public Color getBGColor() {
      if (this.bgcolor == null && this.parent != null && (this.isBlock || !this.parent.isBlock)) {
        return this.parent.getBGColor();
      }
      return this.bgcolor;
    }

    public String getBG() {
      if (this.bg == null && this.parent != null && (this.isBlock || !this.parent.isBlock)) {
        return this.parent.getBG();
      }
      return this.bg;
    }
    
    /**
     * Null when there is no block entry in the chain. Otherwise it returns this entry's own
     * alignment, or asks the parent under the same block rule as backgrounds.
     */
    public Integer getBlockAlign() {
        Styles p = this;
        while (p != null && !p.isBlock) {
          p = p.parent;
        }
        if (p == null)
          return null;
        else if (this.align == null && this.parent != null && (this.isBlock || !this.parent.isBlock)) {
          return this.parent.getBlockAlign();
        }
        return this.align;
      }
    
    public String getFont() {
      if (this.font == null && this.parent != null) {
        return this.parent.getFont();
      }
      return this.font;
    }

    public Boolean getItalic() {
      if (this.italic == null && this.parent != null) {
        return this.parent.getItalic();
      }
      return this.italic;
    }

    public Integer getSize() {
      if (this.size == null && this.parent != null) {
        return this.parent.getSize();
      }
      return this.size;
    }

    /**
     * An own URL or "none" wins outright. Otherwise an inherited URL beats this entry's plain
     * type, and this entry's type replaces any other inherited value. So a parent "square" with a
     * child "circle" gives "circle", a parent "none" with a child "disc" gives "disc", and a child
     * with no value takes the parent's.
     */
    public String getListStyle() {
      if (this.list != null && (this.list.toLowerCase().contains("://") || this.list.trim().equalsIgnoreCase("none"))) {
        return this.list;
      }
      String tmp = null;
      if (this.parent != null) {
        tmp = this.parent.getListStyle();
      }

      if (this.list != null && tmp != null) {
        // an inherited image bullet wins over a plain list type
        if (tmp.trim().equalsIgnoreCase("none")) {
          tmp = this.list;
        }
        else if (tmp.toLowerCase().contains("://")) {
          ;
        }
        else {
          tmp = this.list;
        }
      }
      else if (this.list == null){
        ;
      }
      else {
        tmp = this.list;
      }

      return tmp;
    }

    @Override
    public String toString() {
      return "Styles:" + font + "-" + size + "-bold" + bold + "-italic" + italic + " " + color + " " + list;
    }

    /**
     * Same chain rule as getBlockAlign, applied to the repeat code.
     */
    public Integer getBlockBGRepeat() {
      Styles p = this;
      while (p != null && !p.isBlock) {
        p = p.parent;
      }
      if (p == null)
        return null;
      else if (this.bgrepeat == null && this.parent != null && (this.isBlock || !this.parent.isBlock)) {
        return this.parent.getBlockBGRepeat();
      }
      return this.bgrepeat;
    }

    public Integer getBlockBGPosition() {
      Styles p = this;
      while (p != null && !p.isBlock) {
        p = p.parent;
      }
      if (p == null)
        return null;
      else if (this.bgposition == null && this.parent != null && (this.isBlock || !this.parent.isBlock)) {
        return this.parent.getBlockBGPosition();
      }
      return this.bgposition;
    }

    /**
     * Repeat code for inline use, following the same block rule as getBGColor.
     */
    public Integer getBGRepeat() {
      if (this.bgrepeat == null && this.parent != null && (this.isBlock || !this.parent.isBlock)) {
        return this.parent.getBGRepeat();
      }
      return this.bgrepeat;
    }

    public Integer getBGPosition() {
      if (this.bgposition == null && this.parent != null && (this.isBlock || !this.parent.isBlock)) {
        return this.parent.getBGPosition();
      }
      return this.bgposition;
    }
    
  }
}
