/*
 * Checks the SmartReader and ToolHeaderMatcher that TestSdkUtilityProvider hands out, each picked
 * by its implicit SdkUtilityKey. The reader must honour a given charset and use UTF-8 otherwise.
 * The matcher must strip a first-line tool header, or else give back the input whole.
 */
package com.drasaro.publicsdk.testutil

import java.io.{ByteArrayInputStream, Reader, StringReader}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}

import cats.effect.IO
import com.drasaro.publicsdk.ToolData
import com.drasaro.publicsdk.data.ToolName
import com.drasaro.publicsdk.util.{SmartReader, ToolHeaderMatcher}
import org.apache.commons.io.IOUtils
import org.scalatest.funsuite.AnyFunSuite

class TestSdkUtilityProviderSpec extends AnyFunSuite {

	private def readAll(reader: Reader): String = IOUtils.toString(reader)

	test("the SmartReader reads tool data in the charset asked for, and as UTF-8 when none is given") {
		val smartReader = TestSdkUtilityProvider.get[SmartReader]
		// "café" encodes é differently in ISO-8859-1 and UTF-8, so reading either with the wrong
		// charset would not give back "café".
		val latin1 = ToolData(() => new ByteArrayInputStream("café".getBytes(ISO_8859_1)))
		val utf8 = ToolData(() => new ByteArrayInputStream("café".getBytes(UTF_8)))
		// Runs the Resource-based read in IO and drains the reader inside use, so the reader is
		// released after it has been read.
		def read(data: ToolData, options: SmartReader.Options) = smartReader.read[IO](data, options).use(r => IO(readAll(r))).unsafeRunSync()

		assert(read(latin1, SmartReader.Options(Some(ISO_8859_1))) === "café")
		assert(read(utf8, SmartReader.Options(None)) === "café")
		assert(readAll(smartReader.readOnce(latin1.open, SmartReader.Options(Some(ISO_8859_1)))) === "café")
		assert(readAll(smartReader.readOnce(utf8.open, SmartReader.Options(None))) === "café")
	}

	test("the ToolHeaderMatcher consumes a tool header line, or replays the input whole") {
		val matcher = TestSdkUtilityProvider.get[ToolHeaderMatcher]
		val options = ToolHeaderMatcher.Options(maxSampleChars = 100)

		// The header line and its newline are consumed, so the rest starts at the opening brace.
		val (tool, rest) = matcher.consumeHeader(new StringReader("## tool = My-Tool\n{\"a\": 1}"), options)
		assert(tool === Some(ToolName("My-Tool")))
		assert(readAll(rest) === "{\"a\": 1}")

		// A tool marker that is not on the first line is not a header, so nothing is consumed.
		val (noTool, whole) = matcher.consumeHeader(new StringReader("<report/>\n<!-- tool = X -->"), options)
		assert(noTool === None)
		assert(readAll(whole) === "<report/>\n<!-- tool = X -->")
		// Input with no header comes back unchanged: a CRLF pair, a line longer than
		// maxSampleChars (150 characters against 100), or empty input.
		for (input <- List("<report/>\r\n<a/>", "x" * 150, ""))
			assert(readAll(matcher.consumeHeader(new StringReader(input), options)._2) === input)
	}
}
