package com.drasaro.publicsdk.util

import io.dylemma.spac.Transformer
import io.dylemma.spac.json.JsonEvent

import scala.util.Try

/**
 * isJson treats any non-fatal failure within the first 100 events as not JSON; later content is
 * never read.
 */
package object jsonverify {
	/** Function that checks to see if the content is JSON
	  *
	  * @return <code>true</code> if the first 100 tokens can be read as JSON
	  */
	def isJson(source: io.dylemma.spac.Source[JsonEvent]): Boolean = {
		// just try to parse the file and assume any failure means it's not JSON
		// (need to limit the tokens though to avoid reading the entire file)
		Try(
			Transformer
			.take[JsonEvent](100)
			.drain
			.parse(source)
			// Try only catches non-fatal exceptions
		).isSuccess
	}
}
