/*
 * Checks that ReaderInput.forFile exposes a zip FileSystem only when the file's content is a zip.
 * It also checks that close closes a FileSystem it opened itself, but leaves open one that was
 * already open for the same file.
 */
package com.drasaro.publicsdk

import java.net.URI
import java.nio.file.{FileSystems, Files, Path}
import java.util.Collections
import java.util.zip.{ZipEntry, ZipOutputStream}

import org.scalatest.funsuite.AnyFunSuite

class ReaderInputSpec extends AnyFunSuite {

	/**
	 * Writes a one-entry zip to a temp file; closing the stream in finally completes the archive
	 * before it is read.
	 */
	private def zipWith(entry: String, content: String): Path = {
		val zip = Files.createTempFile("input", ".zip")
		val out = new ZipOutputStream(Files.newOutputStream(zip))
		try {
			out.putNextEntry(new ZipEntry(entry))
			out.write(content.getBytes("UTF-8"))
		} finally out.close()
		zip
	}

	test("a zip gives a zip FileSystem that close closes") {
		val input = ReaderInput.forFile(zipWith("report.xml", "<r/>").toFile)
		// The entry sits at the root of the zip FileSystem, so it reads at "/report.xml".
		val fs = input.zipFileSystem.get
		assert(new String(Files.readAllBytes(fs.getPath("/report.xml")), "UTF-8") === "<r/>")
		input.close()
		assert(!fs.isOpen)
	}

	test("a plain file, even one named .zip, gives no FileSystem") {
		val plain = Files.createTempFile("input", ".txt")
		Files.write(plain, "just text".getBytes("UTF-8"))
		assert(ReaderInput.forFile(plain.toFile).zipFileSystem === None)
		// Non-zip content under a .zip name still gives None, so the check goes by content, not by
		// extension.
		val fake = Files.createTempFile("fake", ".zip")
		Files.write(fake, "not a zip".getBytes("UTF-8"))
		assert(ReaderInput.forFile(fake.toFile).zipFileSystem === None)
	}

	test("close leaves open a zip FileSystem that someone else opened") {
		val zip = zipWith("a.txt", "a")
		// Opening the jar URI first means forFile finds and returns this same FileSystem, which
		// its close must then leave open; the outer finally closes it.
		val existing = FileSystems.newFileSystem(URI.create("jar:" + zip.toUri.normalize()), Collections.singletonMap("create", "false"))
		try {
			val input = ReaderInput.forFile(zip.toFile)
			assert(input.zipFileSystem === Some(existing))
			input.close()
			assert(existing.isOpen)
		} finally existing.close()
	}
}
