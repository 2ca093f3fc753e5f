/*
 * Pairs a body of text with a tag saying whether it is plain text, Markdown or HTML, with one
 * factory per format. Format maps each tag to a single keyword string and parses a wider set of
 * aliases back, so any keyword it writes reads back as the same format.
 */
package com.drasaro.publicsdk.data

case class Description(format: Description.Format, content: String)
object Description {
	def plaintext(descriptionText: String) = Description(Format.PlainText, content = descriptionText)
	def markdown(rawMarkdown: String) = Description(Format.Markdown, content = rawMarkdown)
	def html(rawHtml: String) = Description(Format.Html, content = rawHtml)

	sealed trait Format
	object Format {
		case object PlainText extends Format
		case object Markdown extends Format
		case object Html extends Format

		/**
		 * Writes the single keyword for each format; "text", "markdown" and "html" are each
		 * accepted again by fromKeyword.
		 */
		def toKeyword(format: Format): String = format match {
			case PlainText => "text"
			case Markdown => "markdown"
			case Html => "html"

		}

		/**
		 * Matches ignoring case, so "MD" gives Some(Markdown) and "Plain-Text" gives
		 * Some(PlainText); any other string, including the empty one, gives None.
		 */
		def fromKeyword(keyword: String): Option[Format] =
			if(keyword.equalsIgnoreCase("plain")) Some(PlainText)
			else if(keyword.equalsIgnoreCase("text")) Some(PlainText)
			else if(keyword.equalsIgnoreCase("txt")) Some(PlainText)
			else if(keyword.equalsIgnoreCase("plaintext")) Some(PlainText)
			else if(keyword.equalsIgnoreCase("plain-text")) Some(PlainText)
			else if(keyword.equalsIgnoreCase("markdown")) Some(Markdown)
			else if(keyword.equalsIgnoreCase("md")) Some(Markdown)
			else if(keyword.equalsIgnoreCase("html")) Some(Html)
			else None
	}
}
