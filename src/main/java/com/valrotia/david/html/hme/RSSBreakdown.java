/*
 * Turns an XML page into HTML by choosing an XSLT stylesheet and running it over the text.
 * convertXMLToHTML first looks for a stylesheet declaration in the document. If there is none, it
 * falls back to the bundled stylesheets for TiVo container listings and for rss or feed documents,
 * whose locations the constructor builds from the application's base URI. Both the stylesheet and
 * the document are parsed through readers from newXMLReader, and the transform writes into a
 * string.
 */
package com.valrotia.david.html.hme;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RSSBreakdown {
	private Pattern xsltStylesheetPattern;
	private Pattern rssDocumentPattern;
	private Pattern tivoConnectDocumentPattern;
	private String rssStylesheet = null;
	private String rssSlideStylesheet = null;
	private String tivoConnectStylesheet = null;

	public RSSBreakdown(WebBrowserApp app) {
		// Each alternative captures an attribute name and its quoted value as a pair of groups
		// (href in 2 and 3, type in 4 and 5, media in 6 and 7), so groupCount() is 7.
		xsltStylesheetPattern = Pattern
				.compile(
						"<?xml-stylesheet\\s+((href)\\s*=\\s*\"([^\"]*)\"\\s*.*?|(type)\\s*=\\s*\"([^\"]*)\"\\s*.*?|(media)\\s*=\\s*\"([^\"]*)\"\\s*.*?)+?>",
						Pattern.CASE_INSENSITIVE);
		// matches() must cover the whole text, so the leading .* with DOTALL lets the rss or feed
		// tag sit anywhere; whitespace must follow the tag name.
		rssDocumentPattern = Pattern.compile(".*" + Pattern.quote("<")
				+ "(rss|feed)\\s.*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		tivoConnectDocumentPattern = Pattern.compile(".*"
				+ Pattern.quote("<") + "(TiVoContainer).*", Pattern.DOTALL
				| Pattern.CASE_INSENSITIVE);

		// Bundled stylesheet locations are made by appending file names straight onto the base URI
		// string.
		rssStylesheet = app.getContext().getBaseURI().toString() + "rss.xsl";
		rssSlideStylesheet = app.getContext().getBaseURI().toString()
				+ "rss-slideshow.xsl";
		tivoConnectStylesheet = app.getContext().getBaseURI().toString()
				+ "TiVoConnect.xsl";
	}

	String convertXMLToHTML(URL currentURL, String xmlText) throws IOException {
		if (xmlText != null) {
			// ignore anything before opening tag (often unicode character like
			// 65279)
			int firstOpenTag = xmlText.indexOf("<");
			// indexOf gives -1 when there is no tag and 0 when the text already starts with one,
			// and both leave the text unchanged.
			if (firstOpenTag > 0) {
				xmlText = xmlText.substring(firstOpenTag);
			}
		}
		Matcher matcher = xsltStylesheetPattern.matcher(xmlText);

		String xsltStylesheet = null;
		while (matcher.find()) {
			String href = null, type = null, media = null;
			// groupNumber 1, 2 and 3 read groups 2-3, 4-5 and 6-7; at 4 the loop stops because 8
			// is not below 7.
			for (int groupNumber = 1; groupNumber * 2 < matcher.groupCount(); groupNumber++) {
				String name = matcher.group(groupNumber * 2);
				String value = matcher.group(groupNumber * 2 + 1);
				if ("href".equalsIgnoreCase(name)) {
					href = value;
				} else if ("type".equalsIgnoreCase(name)) {
					type = value;
				} else if ("media".equalsIgnoreCase(name)) {
					media = value;
				}
			}
			// A declaration with no type or an xsl type becomes the candidate, and later ones may
			// replace it. The search stops only for one with an href that looks like XSL and a
			// media that is absent or names tv, handheld, screen or all. So an xsl entry with
			// media print is kept, but a later screen entry wins.
			if (type == null || type.toLowerCase().contains("xsl")) { // text/xsl
																		// or
																		// text/xslt
				xsltStylesheet = href;
				if (href != null
						&& ((type != null && type.toLowerCase().contains("xsl")) || href
								.toLowerCase().contains("xsl"))) {
					if (media == null
							|| media.toLowerCase().trim().contains("tv")
							|| media.toLowerCase().trim().contains("handheld")
							|| media.toLowerCase().trim().contains("screen")
							|| media.toLowerCase().trim().contains("all")) {
						break;
					}
				}
			}
		}
		debugOut("XML with stylesheet " + xsltStylesheet);

		boolean doCarousel = false;

		if (xsltStylesheet == null) {
			if (tivoConnectDocumentPattern.matcher(xmlText).matches()) {
				xsltStylesheet = tivoConnectStylesheet;
				debugOut("USING TIVOCONNECT STYLESHEET");
			}
		}
		// Feed documents get the bundled RSS stylesheet when nothing was chosen, and also on
		// feedburner.com hosts even when the document declared its own.
		if ((xsltStylesheet == null || currentURL.getHost().indexOf(
				"feedburner.com") >= 0)
				&& rssDocumentPattern.matcher(xmlText).matches()) {
			if (doCarousel) {
				xsltStylesheet = rssSlideStylesheet; // carousel
			} else {
				xsltStylesheet = rssStylesheet; // flat
			}
			debugOut("USING RSS STYLESHEET");
		}

		if (xsltStylesheet != null) {
			// The href is resolved against the page URL. An IOException while opening it
			// propagates to the caller.
			URL stylesheetURL = URLConnectionHandler.getURL(currentURL,
					xsltStylesheet);
			InputStream stylesheetInputStream = stylesheetURL.openStream();

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			try {
				transformerFactory.setFeature(
						XMLConstants.FEATURE_SECURE_PROCESSING, true);
				// The stylesheet and the document both go through newXMLReader, so neither parse
				// loads external entities or DTDs.
				SAXSource stylesheet = new SAXSource(newXMLReader(),
						new InputSource(stylesheetInputStream));
				Transformer transformer = transformerFactory
						.newTransformer(stylesheet);
				transformer.clearParameters();
				transformer.setParameter("pHost", currentURL.getHost());
				if (doCarousel) {
					debugOut("RSS LINK: " + currentURL);
					String fragment = currentURL.getRef();
					String ENTER_WEBZ_RSS_ENTRY_ = "ENTER_WEBZ_RSS_ENTRY_";
					int entryNumber = 0;
					if (fragment != null && fragment.contains(ENTER_WEBZ_RSS_ENTRY_)) {
						String entry = fragment.substring(fragment.indexOf(ENTER_WEBZ_RSS_ENTRY_)+ENTER_WEBZ_RSS_ENTRY_.length() );
						try {
							entryNumber = Integer.parseInt(entry);
						} catch (Exception nfe) {
						}
					}
					// strip a stray "&<entry>" suffix from the path
					if (currentURL.toString().contains("?")) {
						String path = currentURL.getFile();
						String wrongEnding = "&"+entryNumber;
						if (path.endsWith(wrongEnding)) {
							path = path.substring(0,path.length()-wrongEnding.length());
						}
						transformer.setParameter("pPath", path + "#" +ENTER_WEBZ_RSS_ENTRY_ + entryNumber);
					} else {
						transformer.setParameter("pPath", currentURL.getFile() + "?#" +ENTER_WEBZ_RSS_ENTRY_ + entryNumber);
					}
				}
				SAXSource xmlSource = new SAXSource(newXMLReader(),
						new InputSource(new StringReader(xmlText)));
				StringWriter writer = new StringWriter();
				transformer.transform(xmlSource, new StreamResult(writer));

				return writer.toString();
			} catch (TransformerConfigurationException e) {
				// Failures are only printed, and control falls through to the null return.
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * If a parser does not recognise one of these feature names, setFeature throws, and the
	 * caller's catch blocks receive the exception.
	 */
	private static XMLReader newXMLReader()
			throws ParserConfigurationException, SAXException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		parserFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		parserFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parserFactory.newSAXParser().getXMLReader();
	}

	private void debugOut(String msg) {
		WebBrowserApp.debugOut(msg);
	}
}
