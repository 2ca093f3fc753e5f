package com.drasaro.publicsdk.util

import java.io.{ByteArrayInputStream, File}
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.drasaro.publicsdk.util.StAXHelpers._
import com.drasaro.publicsdk.util.StAXHelpers.Extractors._
import javax.xml.stream.events.XMLEvent
import org.scalatest.funsuite.AnyFunSuite

class StAXHelpersSpec extends AnyFunSuite {

	private def fileWith(bytes: Array[Byte]): File = {
		val file = Files.createTempFile("stax", ".xml")
		Files.write(file, bytes)
		file.toFile
	}

	private def elementsAndText[T: CanBeInputStream](source: T): List[String] = {
		val seen = List.newBuilder[String]
		XMLEventSource(source) foreach {
			case StartElement(Name(name), attrs) => seen += s"<$name${attrs.get("id").fold("")(" " + _)}>"
			case Characters(text) if text.trim.nonEmpty => seen += text.trim
			case _ =>
		}
		seen.result()
	}

	private val xml = "<?xml version='1.0' encoding='UTF-8'?><report><item id='1'>café</item></report>"
	private val expected = List("<report>", "<item 1>", "café")

	test("events come from a String, a File and an InputStream, which is closed after") {
		assert(elementsAndText(xml) === expected)
		assert(elementsAndText(fileWith(xml.getBytes(StandardCharsets.UTF_8))) === expected)
		var closed = false
		val stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)) { override def close(): Unit = closed = true }
		assert(elementsAndText(stream: java.io.InputStream) === expected)
		assert(closed)
	}

	test("a DirtyFile drops characters that XML does not allow") {
		val dirty = fileWith("<report><item id='1'>ca\u0001f\u0008é</item></report>".getBytes(StandardCharsets.UTF_8))
		assert(elementsAndText(DirtyFile(dirty)) === expected)
		val beyondBasicPlane = fileWith("<report>\u0001\uD83D\uDE00</report>".getBytes(StandardCharsets.UTF_8))
		assert(elementsAndText(DirtyFile(beyondBasicPlane)) === List("<report>", "\uD83D\uDE00"))
	}

	test("a FileWithCharset is decoded in its charset, whatever the declaration says") {
		val latin1 = fileWith(xml.getBytes(StandardCharsets.ISO_8859_1))
		assert(elementsAndText(latin1.withCharset(StandardCharsets.ISO_8859_1)) === expected)
	}

	test("StopParsing ends the iteration") {
		var events = List.empty[XMLEvent]
		XMLEventSource(xml) foreach { event =>
			events ::= event
			if (event.isStartElement) StopParsing else ContinueParsing
		}
		assert(events.count(_.isStartElement) === 1)
	}

	test("an entity declared in a DTD is not expanded") {
		val withEntity = "<!DOCTYPE r [<!ENTITY secret 'expanded'>]><r>&secret;</r>"
		val text = new StringBuilder
		XMLEventSource(withEntity) foreach {
			case Characters(t) => text ++= t
			case _ =>
		}
		assert(!text.toString.contains("expanded"))
	}
}
