package com.drasaro.publicsdk.testutil.utilimpl

import java.io._

import com.drasaro.publicsdk.data.ToolName
import com.drasaro.publicsdk.util.ToolHeaderMatcher
import ToolHeaderMatcher.Options
import org.apache.commons.io.input.ReaderInputStream

object TestToolHeaderMatcherImpl extends ToolHeaderMatcher {

	/**
	 * Matches a line such as "## tool = My-Tool", capturing "My-Tool"; spaces before the line end
	 * stay in the capture.
	 */
	private val FormatPattern = "^\\s*##\\s*tool\\s*=\\s*([\\w\\- ]+)\\s*$".r

	// The line keeps the terminator that ends it, and nothing after that is read.
	private def readLineLimit(reader: Reader, maxChars: Int) = {
		var lineEnded = false
		Iterator.continually(if (lineEnded) -1 else reader.read).
		takeWhile(_ != -1).
		take(maxChars).
			foldLeft(new StringBuilder){(builder,ch) => lineEnded = ch == '\n' || ch == '\r'; builder += ch.toChar}.
		result()
	}

	def consumeHeader(in: Reader, options: Options): (Option[ToolName], Reader) = {

		// read a potential header line of text
		val firstLine = readLineLimit(in, options.maxSampleChars)

		// if the line was read and it's a header, produce it
		if (firstLine != null) firstLine match {
			// On a match the header line stays consumed from the returned reader.
			case FormatPattern(header) => return (Some(ToolName(header)), in)
			case _ =>
		}

		// otherwise create a reader of the line and a reader of the input
		// chain them together to give a complete picture of the input reader

		val charset = Some(in).
			collect { case in: InputStreamReader => in.getEncoding }.
			getOrElse("UTF-8")
		// The sampled line holds just what was read, so the rebuilt reader replays the input whole.
		val firstLineAsStream = new ByteArrayInputStream(firstLine.getBytes(charset))
		val remainingAsStream = new ReaderInputStream(in, charset)
		val combinedStream = new SequenceInputStream(firstLineAsStream, remainingAsStream)
		
		(None, new InputStreamReader(combinedStream, charset))
	}
}
