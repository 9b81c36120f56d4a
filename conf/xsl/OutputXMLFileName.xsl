<?xml version="1.0" encoding="UTF-8"?>
<!-- Path of the XML of the documents exported together, next to the PDF of the first one: output/<document id>.xml -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/">
		<xsl:value-of select="concat('output/', /Invoices/Invoice[1]/@Id, '.xml')"/>
	</xsl:template>
</xsl:stylesheet>
