package com.drasaro.example

import java.io.File
import java.time.{Duration => JDuration}

import com.drasaro.publicsdk._
import com.drasaro.publicsdk.data.{Component, Result}
import com.drasaro.publicsdk.ui.FieldKey
import com.drasaro.util.MapK
import com.drasaro.util.syntax.closeable._

import scala.util.Try

/** Does the host program's part: loads the reader from its provider, detects the file named on the
  * command line and runs the task for it, printing each result and error.
  */
object SampleScanMain {

	def main(args: Array[String]): Unit = {
		val provider = new SampleScanReaderProvider
		val reader = provider.getReader(new MapConfiguration(Map.empty))
		val file = new File(args.headOption.getOrElse(sys.error("usage: SampleScanMain <report file>")))

		ReaderInput.forFile(file).closeAfter { input =>
			reader.detectFormat(input) match {
				case Some(detection) => reader.getTask(detection.format).read(input, PrintingContext)
				case None => println(s"$file is not a ${provider.associatedTool.value} report")
			}
		}
	}

	object PrintingContext extends ToolReaderContext[Nothing] {
		def sendResult(result: Result): Unit = println(s"result: $result")
		def sendComponent(component: Component): Unit = println(s"component: $component")
		def sendError(error: ToolReaderError): Unit = println(s"error: $error")
		def fulfilledPrerequisite: Option[Nothing] = None
		def options: MapK[FieldKey, cats.Id] = MapK.empty
	}
}

/** A host configuration over a plain map of strings; a value that does not parse counts as absent. */
class MapConfiguration(values: Map[String, String]) extends Configuration {
	def getString(key: String): Option[String] = values.get(key)
	def getBoolean(key: String): Option[Boolean] = getString(key).flatMap(s => Try(s.toBoolean).toOption)
	def getDouble(key: String): Option[Double] = getString(key).flatMap(s => Try(s.toDouble).toOption)
	def getInt(key: String): Option[Int] = getString(key).flatMap(s => Try(s.toInt).toOption)
	def getLong(key: String): Option[Long] = getString(key).flatMap(s => Try(s.toLong).toOption)
	def getDuration(key: String): Option[JDuration] = getString(key).flatMap(s => Try(JDuration.parse(s)).toOption)
}
