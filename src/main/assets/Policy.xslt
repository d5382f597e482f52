<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a policy document into the engine's text SPD configuration, one
 "Name kind = { key = value }" line per setting. MvpnXmlUtils reads this file with its line
 breaks removed, so line breaks in the output are written as character references. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" />
    <xsl:template match="policy">
        <xsl:text>Policy </xsl:text>
        <xsl:value-of select="policyDescriptor/name" />
        <xsl:text> = { revision = "</xsl:text>
        <xsl:value-of select="policyDescriptor/policyRevision" />
        <xsl:text>" }&#10;</xsl:text>
        <xsl:for-each select="paramsVpn/*">
            <xsl:text>VpnParameter </xsl:text>
            <xsl:value-of select="local-name()" />
            <xsl:text> = { value = </xsl:text>
            <xsl:value-of select="normalize-space(.)" />
            <xsl:text> }&#10;</xsl:text>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
