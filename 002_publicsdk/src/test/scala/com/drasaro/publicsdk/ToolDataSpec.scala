/*
 * Checks that ToolData reads back from text, a file and a path, and that a single-use stream opens
 * only once. It also checks that bracket closes its stream whether or not the function throws, and
 * how a context path is attached.
 */
package com.drasaro.publicsdk

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.file.Files

import org.scalatest.funsuite.AnyFunSuite

class ToolDataSpec extends AnyFunSuite {

	test("text, file and path tool data read back") {
		// "héllo\n" is 7 bytes in UTF-8, so 500 copies give 3500 bytes with a multi-byte character
		// throughout.
		val text = "héllo\n" * 500
		val file = Files.createTempFile("data", ".txt")
		Files.write(file, text.getBytes("UTF-8"))
		assert(ToolData.fromText(text).unsafeReadToString === text)
		assert(ToolData.fromFile(file.toFile).unsafeReadToString === text)
		assert(ToolData.fromPath(file).unsafeReadToString === text)
	}

	test("a single-use stream refuses a second open") {
		val data = ToolData.fromSingleUseStream(new ByteArrayInputStream("once".getBytes("UTF-8")))
		assert(data.unsafeReadToString === "once")
		// A second open of single-use data throws IllegalAccessException.
		assertThrows[IllegalAccessException](data.open)
	}

	test("bracket closes the stream, also when its function throws") {
		var closed = 0
		// The overridden close counts calls instead of closing.
		val data = ToolData(() => new ByteArrayInputStream(Array[Byte](1)) {
			override def close(): Unit = closed += 1
		})
		assert(data.bracket(_.read()) === 1)
		assertThrows[IllegalStateException](data.bracket((_: InputStream) => throw new IllegalStateException))
		// One close per bracket call, the throwing call included.
		assert(closed === 2)
	}

	test("tool data takes a context path, empty when converted implicitly") {
		val data = ToolData.fromText("x")
		assert(data.inContext("outer.zip", "inner.xml") === ContextedToolData(data, List("outer.zip", "inner.xml")))
		// The implicit conversion wraps the data with an empty context path.
		val upgraded: ContextedToolData = data
		assert(upgraded.contextPathSegments === Nil)
	}
}
