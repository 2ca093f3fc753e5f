/*
 * Records the results a `ToolReaderTask` emits for an input file as gzipped XML, and reads them
 * back. `generate` runs the task with a context that keeps only results, then names the output
 * file after the input and passes the list to `writeFile`. `writeFile` writes the results inside
 * one indented `expected` root. `readFile` turns each `expected/result` element back into a
 * `Result`.
 */
package com.drasaro.publicsdk.testutil

import java.io.{File, FileInputStream, FileOutputStream}
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import com.drasaro.publicsdk.ui.FieldKey
import com.drasaro.publicsdk.data.{Component, Result}
import com.drasaro.publicsdk._
import com.drasaro.util.MapK
import io.dylemma.spac.xml._
import io.dylemma.spac.{Source, Splitter}
import com.drasaro.util.syntax.closeable._
import net.sf.saxon.s9api.{Processor, Serializer}

/** Methodology for storing/retrieving expected test output of `ToolReader` implementations
  */
object ExpectedResults {

	import DataXmlFormats._
	import XmlWrite.Implicits._

	def writeFile(results: Iterable[Result], dest: File): Unit = {

		new GZIPOutputStream(new FileOutputStream(dest)).closeAfter { fw =>

			val p = new Processor(false)

			val s: Serializer = p.newSerializer(fw)
			s.setOutputProperty(Serializer.Property.INDENT, "yes")
			// Turning indentation off inside `description`, `headers` and `body` keeps the
			// serializer from adding whitespace to their text.
			s.setOutputProperty(Serializer.Property.SAXON_SUPPRESS_INDENTATION, "description headers body")

			val writer = s.getXMLStreamWriter

			writer.writeStartDocument("1.0")
			writer.writeElem("expected"){
				for (result <- results.iterator) {
					writer.write(result)
				}
			}

			// Closing the XML writer before `closeAfter` closes the gzip stream lets buffered XML
			// reach the compressed output.
			writer.close()
		}
	}

	def readFile(file: File): Source[Result] = {
		val stream = new GZIPInputStream(new FileInputStream(file))

		Splitter.xml("expected" \ "result").as[Result].transform(JavaxSource.fromInputStream(stream))
	}

	/** Generates compressed XML file containing result data
	  *
	  * ==Example==
	  * {{{
	  * val reader = new ToolReader {}
	  * val file = new File("output.xml")
	  * ExpectedResults.generate(reader, file)
	  * //creates output-expected.xml.gz in same directory
	  * }}}
	  */
	def generate[T](
		readerTask: ToolReaderTask[T],
		inputFile: File,
		taskPrerequisite: Option[T] = None,
		taskOptions: MapK[FieldKey, cats.Id] = MapK.empty): File = {

		val results = ReaderInput.forFile(inputFile).closeAfter { input =>
			val out = List.newBuilder[Result]
			readerTask.read(input, new ToolReaderContext[T] {
				// Only results are collected; the component and error callbacks below drop what
				// they receive.
				override def sendResult(result: Result): Unit = out += result
				override def sendComponent(component: Component): Unit = {}
				override def sendError(error: ToolReaderError): Unit = {}
				override def fulfilledPrerequisite: Option[T] = taskPrerequisite
				override def options: MapK[FieldKey, cats.Id] = taskOptions
			})
			out.result()
		}

		val inputFileName = inputFile.getName
		// The name is the input name up to its last dot, e.g. "scan.xml" gives
		// "scan-expected.xml.gz". With no dot, `take(-1)` yields "" and the name is just
		// "-expected.xml.gz".
		val expectedFileName = inputFileName.take(inputFileName.lastIndexOf('.')) + "-expected.xml.gz"
		val expectedResultsFile = new File(inputFile.getParentFile, expectedFileName)
		writeFile(results, expectedResultsFile)
		println(s"Wrote $expectedResultsFile")
		expectedResultsFile
	}
}
