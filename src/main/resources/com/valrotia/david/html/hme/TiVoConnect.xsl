<?xml version="1.0" encoding="UTF-8"?>
<!-- A TiVoConnect container listing as a web page: each item a link to its content; an HME
     application's link uses the hme: form of its URL, so following it starts the application. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="pHost"/>

  <xsl:template match="/">
    <xsl:variable name="title" select="*[local-name()='TiVoContainer']/*[local-name()='Details']/*[local-name()='Title']"/>
    <html>
      <head><title><xsl:value-of select="$title"/></title></head>
      <body>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:for-each select="*[local-name()='TiVoContainer']/*[local-name()='Item'][not(*[local-name()='Details']/*[local-name()='Hidden'])]">
          <xsl:variable name="url" select="*[local-name()='Links']/*[local-name()='Content']/*[local-name()='Url']"/>
          <xsl:variable name="type" select="*[local-name()='Details']/*[local-name()='ContentType']"/>
          <p>
            <a>
              <xsl:attribute name="href">
                <xsl:choose>
                  <xsl:when test="$type = 'application/x-hme' and starts-with($url, 'http')">
                    <xsl:value-of select="concat('hme', substring-after($url, 'http'))"/>
                  </xsl:when>
                  <xsl:otherwise><xsl:value-of select="$url"/></xsl:otherwise>
                </xsl:choose>
              </xsl:attribute>
              <xsl:value-of select="*[local-name()='Details']/*[local-name()='Title']"/>
            </a>
          </p>
        </xsl:for-each>
        <p><small><xsl:value-of select="$pHost"/></small></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
