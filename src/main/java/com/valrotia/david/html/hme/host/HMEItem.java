/*
 * Builds one Item entry of an XML listing for an HME application as a string, from public fields a
 * caller may change after construction. The constructor fills the title, the URLs, the uuid and
 * the genre list. toString then writes Details, an optional Genres block and Links, escaping the
 * title, uuid and both URLs with xmlEncode. Flags such as hidden, genres and
 * topleveldisplayorderhint are read only when toString runs, so they must be set before it is
 * called.
 */
package com.valrotia.david.html.hme.host;

import java.util.ArrayList;

public class HMEItem
{

  public String title;

  public String url;

  public String iconUrl;

  public int topleveldisplayorderhint = -1; // negative values are not written out

  /**
   * When true, toString adds an empty Hidden element inside Details.
   */
  public boolean hidden = false;

  /**
   * Null leaves out the Uuid element.
   */
  public String uuid = null;

  /**
   * Gates both the Genres block and the extra ContentType under Content; the constructor never
   * sets it, so genreList is written only after a caller sets this to true.
   */
  public boolean genres = false;

  public static final String GENRE_MUSIC = "music";

  public static final String GENRE_PHOTOS = "photos";

  public static final String GENRE_VIDEO = "video";

  public static final String GENRE_OTHER = "other";

  /**
   * Filled by the constructor from its comma-separated genres argument; an empty or null list is
   * written as a single "other" genre.
   */
  public ArrayList<String> genreList = new ArrayList();


  /**
   * @param title
   * @param url
   * @param iconUrl
   * @param uuid
   * @param genres
   *  Allowed values are music, video, photos, other
   *  (can carry more than one using comma separator)
   */
  public
  HMEItem(String title, String url, String iconUrl, String uuid, String genres)
  {
    this.title = title;
    this.url = url;
    this.iconUrl = iconUrl;
    this.uuid = uuid;

    // A null genres string leaves the list empty.
    if (genres != null)
    {
      // An argument of exactly "video" gets "other" first, so after the split below adds "video"
      // the list is [other, video].
      if ( genres.equals(GENRE_VIDEO) )
      {
        genreList.add(GENRE_OTHER);
      }

      // Each piece is trimmed, so "music, photos" splits to "music" and " photos" and is stored as
      // [music, photos]; pieces are not checked against the GENRE constants.
      String[] genrestrings = genres.split(",");

      for (String genre : genrestrings)
      {
        this.genreList.add(genre.trim());
      }
    }
  }


  /**
   * @param title
   * @param url
   * @param iconUrl
   */
  public HMEItem(String title, String url, String iconUrl)
  {
    // Leaves uuid null and the genre list empty.
    this(title, url, iconUrl, null, null);
  }


  public
  String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("   <Item> ");
    sb.append("\n");

    sb.append("    <Details>");
    sb.append("\n");

    sb.append("     <ContentType>application/x-hme</ContentType>");
    sb.append("\n");

    if (hidden)
    {
      sb.append("     <Hidden />");
      sb.append("\n");
    }

    sb.append("     <SourceFormat>x-container/folder</SourceFormat>");
    sb.append("\n");

    sb.append("     <Title>");
    sb.append(xmlEncode(title));
    sb.append("</Title>");
    sb.append("\n");

    if (uuid != null)
    {
      sb.append("     <Uuid>");
      sb.append(xmlEncode(uuid));
      sb.append("</Uuid>");
      sb.append("\n");
    }


    // Zero counts as a hint and is written.
    if (topleveldisplayorderhint >= 0)
    {
      sb.append("     <X-TiVo-TopLevelDisplayOrderHint>");
      sb.append(topleveldisplayorderhint);
      sb.append("</X-TiVo-TopLevelDisplayOrderHint>");
      sb.append("\n");
    }

    sb.append("    </Details>");


    if (genres)
    {
      sb.append("\n");

      sb.append("    <Genres>");
      sb.append("\n");

      // The null check covers a list reassigned through the public field.
      if (genreList == null || genreList.size() == 0)
      {
        sb.append("    <Genre>other</Genre>");
        sb.append("\n");
      } else
      {
        for (String genre : genreList)
        {
          sb.append("    <Genre>" + genre + "</Genre>");
          sb.append("\n");
        }
      }

      sb.append("    </Genres>");
      sb.append("\n");
    }


    sb.append("    <Links>");
    sb.append("\n");

    sb.append("     <Content>");
    sb.append("\n");

    if (genres)
    {
      sb.append("<ContentType>application/x-hme</ContentType>");
      sb.append("\n");
    }

    sb.append("      <Url>");
    sb.append(xmlEncode(url));
    sb.append("</Url>");
    sb.append("\n");

    sb.append("     </Content>");
    sb.append("\n");

    // A null icon URL leaves out the CustomIcon element entirely.
    if (iconUrl != null)
    {
      sb.append("     <CustomIcon> \r\n");
      sb.append("      <Url>");
      sb.append(xmlEncode(iconUrl));
      sb.append("</Url> \r\n");
      sb.append("     </CustomIcon>\r\n");
    }

    sb.append("    </Links>");
    sb.append("\n");

    sb.append("   </Item>");
    sb.append("\n");


    return sb.toString();
  }


  /**
   * Ampersand must be replaced first, otherwise the "&" in "&lt;" would become "&amp;lt;". Quotes
   * are left as they are; a null argument throws NullPointerException.
   */
  public static String xmlEncode(String string)
  {
    return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
