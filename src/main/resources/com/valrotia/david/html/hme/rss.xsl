<?xml version="1.0" encoding="UTF-8"?>
<!-- An RSS 2.0 or Atom feed as a web page: the channel, then each item as a link with its text
     and any enclosure (audio or video) as a link of its type. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:atom="http://www.w3.org/2005/Atom" exclude-result-prefixes="atom">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="pHost"/>

  <xsl:template match="/">
    <xsl:variable name="title" select="rss/channel/title | atom:feed/atom:title"/>
    <html>
      <head><title><xsl:value-of select="$title"/></title></head>
      <body>
        <h1><xsl:value-of select="$title"/></h1>
        <p><xsl:value-of select="rss/channel/description | atom:feed/atom:subtitle"/></p>
        <xsl:apply-templates select="rss/channel/item | atom:feed/atom:entry"/>
        <p><small><xsl:value-of select="$pHost"/></small></p>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="item">
    <h3><a href="{link}"><xsl:value-of select="title"/></a></h3>
    <p><xsl:value-of select="description" disable-output-escaping="yes"/></p>
    <xsl:for-each select="enclosure">
      <p><a href="{@url}" type="{@type}"><xsl:value-of select="@url"/></a></p>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="atom:entry">
    <h3><a href="{atom:link[not(@rel) or @rel='alternate']/@href}"><xsl:value-of select="atom:title"/></a></h3>
    <p><xsl:value-of select="atom:summary | atom:content" disable-output-escaping="yes"/></p>
    <xsl:for-each select="atom:link[@rel='enclosure']">
      <p><a href="{@href}" type="{@type}"><xsl:value-of select="@href"/></a></p>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
