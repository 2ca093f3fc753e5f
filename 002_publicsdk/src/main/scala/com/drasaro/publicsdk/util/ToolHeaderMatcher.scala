package com.drasaro.publicsdk.util

import java.io.Reader

import com.drasaro.publicsdk.data.ToolName

/** Reads the tool name from a header line at the start of some input.
  */
trait ToolHeaderMatcher {
	/** @return the tool named by the header, if there is one, and a reader of the input that remains */
	def consumeHeader(in: Reader, options: ToolHeaderMatcher.Options): (Option[ToolName], Reader)
}

object ToolHeaderMatcher {
	/** @param maxSampleChars how many characters of the first line to look at */
	case class Options(maxSampleChars: Int)
}
