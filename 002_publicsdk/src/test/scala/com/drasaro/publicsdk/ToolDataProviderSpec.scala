/*
 * Checks that fromSingleFile yields the file as a single entry with its content and an empty
 * context path. It also checks that a missing file fails only when the entries are run.
 */
package com.drasaro.publicsdk

import java.io.{File, FileNotFoundException}
import java.nio.file.Files

import monix.execution.Scheduler.Implicits.global
import org.scalatest.funsuite.AnyFunSuite

class ToolDataProviderSpec extends AnyFunSuite {

	test("fromSingleFile yields the file as its one entry") {
		val file = Files.createTempFile("single", ".txt")
		Files.write(file, "content".getBytes("UTF-8"))
		val entries = ToolDataProvider.fromSingleFile(file.toFile).getPrimaryEntries.toListL.runSyncUnsafe()
		assert(entries.map(e => e.toolData.unsafeReadToString -> e.contextPathSegments) === List("content" -> Nil))
	}

	test("fromSingleFile fails with FileNotFoundException for a missing file") {
		// Building the provider does not throw; the FileNotFoundException comes when the entries
		// are run.
		val provider = ToolDataProvider.fromSingleFile(new File("no-such-file.txt"))
		assertThrows[FileNotFoundException](provider.getPrimaryEntries.toListL.runSyncUnsafe())
	}
}
