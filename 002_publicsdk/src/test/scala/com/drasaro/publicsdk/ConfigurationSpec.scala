/*
 * Checks typed reads through Configuration's get and getOrElse over a map-backed Configuration.
 * Its getters parse strings and give None for a missing key or a failed parse. The types read are
 * numbers, strings, booleans, Java and Scala durations, date-time formatters and time zones.
 */
package com.drasaro.publicsdk

import java.time.format.DateTimeFormatter
import java.time.{LocalDate, Duration => JDuration}
import java.util.TimeZone

import org.scalatest.funsuite.AnyFunSuite

import scala.concurrent.duration._
import scala.util.Try

class ConfigurationSpec extends AnyFunSuite {

	/**
	 * Each numeric and boolean getter wraps its parse in Try, so a bad value reads as None.
	 * getDuration has no Try, so an unparsable duration throws instead.
	 */
	private def config(values: (String, String)*): Configuration = new Configuration {
		private val map = values.toMap
		def getString(key: String) = map.get(key)
		def getBoolean(key: String) = getString(key).flatMap(s => Try(s.toBoolean).toOption)
		def getDouble(key: String) = getString(key).flatMap(s => Try(s.toDouble).toOption)
		def getInt(key: String) = getString(key).flatMap(s => Try(s.toInt).toOption)
		def getLong(key: String) = getString(key).flatMap(s => Try(s.toLong).toOption)
		def getDuration(key: String) = getString(key).map(JDuration.parse)
	}

	test("get and getOrElse read numbers, strings and booleans through their getters") {
		val conf = config("n" -> "42", "x" -> "2.5", "big" -> "9000000000", "name" -> "scan", "on" -> "true")
		assert(conf.get[Int]("n") === Some(42))
		assert(conf.get[Double]("x") === Some(2.5))
		// 9000000000 is beyond the Int range, so it reads only through getLong.
		assert(conf.get[Long]("big") === Some(9000000000L))
		assert(conf.get[String]("name") === Some("scan"))
		assert(conf.get[Boolean]("on") === Some(true))
		assert(conf.getOrElse[Int]("missing", 7) === 7)
		assert(conf.getOrElse[Int]("n", 7) === 42)
	}

	test("durations read as Java, Scala and finite Scala durations") {
		// "PT9999999999H" parses as a Java duration but is too long for a Scala duration counted
		// in nanoseconds.
		val conf = config("timeout" -> "PT5S", "forever" -> "PT9999999999H")
		assert(conf.get[JDuration]("timeout") === Some(JDuration.ofSeconds(5)))
		assert(conf.get[Duration]("timeout") === Some(5.seconds))
		assert(conf.get[FiniteDuration]("timeout") === Some(5.seconds))
		// getOrElse gives the default only when get gives None.
		assert(conf.getOrElse[FiniteDuration]("missing", 1.minute) === 1.minute)
		// a span too long for nanoseconds fails rather than reading as absent
		assertThrows[ArithmeticException](conf.get[Duration]("forever"))
	}

	test("a date-time formatter is ISO by name, else a pattern, and a bad pattern reads as absent") {
		// "bad" has an unclosed quote, so it fails as a pattern. "Iso" does not match the ISO name
		// and also fails as a pattern, so both read as absent.
		val conf = config("iso" -> "ISO", "pattern" -> "dd/MM/yyyy", "bad" -> "yyyy-MM-dd'", "mixed" -> "Iso")
		assert(conf.get[DateTimeFormatter]("iso") === Some(DateTimeFormatter.ISO_DATE_TIME))
		// 1 March 2020 under "dd/MM/yyyy" gives "01/03/2020".
		assert(conf.get[DateTimeFormatter]("pattern").map(_.format(LocalDate.of(2020, 3, 1))) === Some("01/03/2020"))
		assert(conf.get[DateTimeFormatter]("bad") === None)
		assert(conf.getOrElse[DateTimeFormatter]("bad", DateTimeFormatter.BASIC_ISO_DATE) === DateTimeFormatter.BASIC_ISO_DATE)
		assert(conf.get[DateTimeFormatter]("mixed") === None)
	}

	test("a time zone reads by ID, and an unknown ID gives GMT") {
		val conf = config("zone" -> "America/New_York", "nowhere" -> "Mars/Base")
		assert(conf.get[TimeZone]("zone").map(_.getID) === Some("America/New_York"))
		// java.util.TimeZone gives GMT for an ID it does not know, so a time zone read never comes
		// back None once the key is present.
		assert(conf.get[TimeZone]("nowhere").map(_.getID) === Some("GMT"))
	}
}
