<?xml version="1.0" encoding="UTF-8"?>
<!-- Tekstovi koji nedostaju (MultiLangXMLException) kao kratka HTML stranica. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="windows-1250"/>
	<xsl:template match="/nepoznatiNazivi">
		<html><body><p>Nedostaju tekstovi na jeziku '<xsl:value-of select="@jezik"/>': <xsl:for-each select="naziv"><xsl:value-of select="."/><xsl:if test="position() != last()">, </xsl:if></xsl:for-each></p></body></html>
	</xsl:template>
</xsl:stylesheet>
