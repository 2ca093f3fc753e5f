/*
 * Round-trips tool data through a zip. writerT wraps a source provider, passes on its entries and
 * aux data, and writes them with the metadata into a zip file. Reader reads the entries, aux data
 * and properties back from a ReaderInput on that zip. A second test shows that the aux-less reader
 * needs the zip's "/.props" file, even when the zip has no entries.
 */
package com.drasaro.publicsdk

import java.nio.file.Files

import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.tail.Iterant
import org.scalatest.funsuite.AnyFunSuite

class ZippedToolDataProviderSpec extends AnyFunSuite {

	test("the writer zips primary entries, aux data and metadata, and the reader reads them back") {
		val zip = Files.createTempFile("tool-data", ".zip")
		// The temp file is deleted so that the path is free for the writer to create the zip.
		Files.delete(zip)
		val source = ToolDataProvider[String](
			Iterant[Task].of(ToolData.fromText("first"), ToolData.fromText("second")).map(ContextedToolData.upgradeToolData),
			name => Task.now(if (name == "rules") Some(ToolData.fromText("rule data")) else None))
		// The reserved count key carries a wrong count, 99, so the read below shows that it does
		// not govern how many entries come back.
		val metadata = Map("scanner" -> "x", "tool-data-provider.num-primary-inputs" -> "99")

		val writer = ZippedToolDataProvider.writerT[String](source, zip.toFile, identity, metadata)
		// The writer's entries are drained and its aux data fetched before close, so the zip is
		// read only after the writer has passed on everything.
		assert(writer.getPrimaryEntries.map(_.toolData.unsafeReadToString).toListL.runSyncUnsafe() === List("first", "second"))
		assert(writer.get("rules").runSyncUnsafe().map(_.unsafeReadToString) === Some("rule data"))
		writer.close()

		val input = ReaderInput.forFile(zip.toFile)
		try {
			// identity serves as the key mapping, as it did for writerT, so "rules" is looked up
			// under the same name.
			val reader = new ZippedToolDataProvider.Reader[String](input, identity)
			// the reserved count key in the metadata is ignored
			assert(reader.getPrimaryEntries.map(_.toolData.unsafeReadToString).toListL.runSyncUnsafe() === List("first", "second"))
			assert(reader.get("rules").runSyncUnsafe().map(_.unsafeReadToString) === Some("rule data"))
			assert(reader.get("missing").runSyncUnsafe() === None)
			// loadProps gives the written metadata back as java.util.Properties.
			assert(reader.loadProps.getProperty("scanner") === "x")
		} finally input.close()
	}

	test("the aux-less reader fails on a zip without its props file") {
		val zip = Files.createTempFile("plain", ".zip")
		Files.delete(zip)
		// A writer over an empty source, with no aux data and no metadata.
		val writer = ZippedToolDataProvider.writer(ToolDataProvider(Iterant[Task].empty[ContextedToolData]), zip.toFile)
		writer.getPrimaryEntries.completedL.runSyncUnsafe()
		writer.close()
		val input = ReaderInput.forFile(zip.toFile)
		try {
			assert(ZippedToolDataProvider.reader(input).getPrimaryEntries.toListL.runSyncUnsafe() === Nil)
			// Deleting "/.props" inside the open zip FileSystem makes the next aux-less read fail
			// with FileNotFoundException.
			Files.delete(input.zipFileSystem.get.getPath("/.props"))
			assertThrows[java.io.FileNotFoundException](ZippedToolDataProvider.reader(input).getPrimaryEntries.toListL.runSyncUnsafe())
		} finally input.close()
	}
}
