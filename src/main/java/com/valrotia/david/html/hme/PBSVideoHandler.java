/*
 * Recognizes video page URLs under the prefix checked in canHandle and starts playback from them.
 * It fetches the matching video info text, pulls the stream URL, MIME type and program details out
 * of it with regular expressions, and passes them to launchVideoContent from VideoSourceHandler.
 * It offers no poster image or separate page, and the page URL itself serves as the video link.
 */
package com.valrotia.david.html.hme;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PBSVideoHandler extends VideoSourceHandler {
    /**
     * Matches the whole text across lines: group 1 is the url inside an object whose key ends in
     * _encoding, and group 2 is the first later quoted value in that object that contains video/.
     */
    private Pattern urlpattern = Pattern.compile(
            ".*_encoding\"\\s*:\\s*\\{\\s*\"url\"\\s*:\\s*\"([^\"]*)\"[^\\}]*\"([^\"]*video/[^\"]*)\"[^\\}]*\\}.*",
            Pattern.DOTALL);
    private Pattern detailpattern1 = Pattern.compile(
            "\\s*\\{\\s*\"title\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*(?:\"description\"\\s*:\\s*\"([^\"]*)\")?.*");
    private Pattern detailpattern2 = Pattern.compile(
            ".*(?:\"rating\"\\s*:\\s*\"([^\"]*)\").*(?:\"duration\"\\s*:\\s*(\\d+)).*");
    private Pattern programTitle = Pattern.compile(
            ".*\\s+\"program\"\\s*:\\s*\\{[^\\{]*\"title\"\\s*:\\s*\"([^\"]*)\".*");

    public PBSVideoHandler(WebBrowserApp web) {
        super(web);
    }

    @Override
    public boolean canHandle(URL url) {
        return url != null && url.toString().startsWith("http://video.pbs.org/video/");
    }

    /**
     * @param url the url to test for a page
     * @return false
     */
    @Override
    public boolean launchHasPage(URL url) {
        return false;
    }

    @Override
    public URL getPosterImage(URL url) {
        return null;
    }

    @Override
    public URL getVideoLink(URL url) {
        return url;
    }

    @Override
    public boolean launchVideo(URL video, URL referer, boolean adult) {
        String surl = video.toString();
        // Every "/video/" becomes "/videoInfo/", so .../video/123 becomes .../videoInfo/123; if
        // the new URL cannot be built, the original one is fetched.
        surl = surl.replace("/video/", "/videoInfo/");
        try {
            video = new URL(video, surl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String page = _web.connect.getRawText(video, referer);

        Matcher m = urlpattern.matcher(page);

        URL u = null;
        String path = null;
        // This default appears only in the failure log, because a match always replaces it.
        String type = "video/mp4";

        if (m.matches()) {
            path = m.group(1);
            type = m.group(2);
            try {
                // The stream path is resolved against the info URL, so relative paths work.
                u = new URL(video, path);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        if (u == null) {
            _web.log("PBS Video FAIL", new String[] { path, type, page });
            return false;
        }

        String showTitle = null;
        String title = null;
        String desc = null;
        int duration = 0;

        m = programTitle.matcher(page);
        if (m.matches()) {
            showTitle = m.group(1);
        }

        m = detailpattern1.matcher(page);
        if (m.matches()) {
            title = m.group(1);
            desc = m.group(2);
        }

        m = detailpattern2.matcher(page);
        if (m.matches()) {
            // The rating is added after " - ", so with no description the text becomes " - "
            // followed by the rating.
            if (desc == null)
                desc = "";
            desc += " - " + m.group(1);
            try {
                // The digits pattern guarantees a number, so parsing fails only on overflow, which
                // falls back to 0.
                duration = Integer.parseInt(m.group(2));
            } catch (Exception e) {
                duration = 0;
            }
        }

        return launchVideoContent(u, referer, type, adult, showTitle, title, desc, duration);
    }
}
