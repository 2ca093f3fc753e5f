package com.drasaro.publicsdk

import java.util.TimeZone

import scala.util.Try
import java.time.format.DateTimeFormatter
import java.time.{ Duration => JDuration }

import scala.concurrent.duration._

/**
  * Represents the configuration information provided to a plugin by its host applications (such
  * as Code Dx and Code Dx Orchestration.)  This configuration is read-only and potentially
  * volatile anytime the host is asked to perform an operation.
  */
trait Configuration {

  /**
    * Retrieves the configuration value for a given key.  The result set depends on the `getXXX`
    * methods implemented by the application host.
    */
  def get[T](key: String)(implicit T: Configuration.Getter[T]): Option[T] = T.apply(this, key)

  /**
    * Retrieves the configuration value for a given key or returns `default` when the key is unrecognized.
    * The result set depends on the `getXXX` methods implemented by the application host.
    */
  def getOrElse[T: Configuration.Getter](key: String, default: => T): T = get(key) getOrElse default

  /**
    * Returns the boolean value configured in the application host for `key`.
    */
  def getBoolean(key: String): Option[Boolean]

  /**
    * Returns the double value configured in the application host for `key`.
    */
  def getDouble(key: String): Option[Double]

  /**
    * Returns the integer value configured in the application host for `key`.
    */
  def getInt(key: String): Option[Int]

  /**
    * Returns the long value configured in the application host for `key`.
    */
  def getLong(key: String): Option[Long]

  /**
    * Returns the string value configured in the application host for `key`.
    */
  def getString(key: String): Option[String]

  /**
    * Returns the Java duration value configured in the application host for `key`.
    */
  def getDuration(key: String): Option[JDuration]

}

object Configuration {

  /**
    * Identifies the types which are supported by the `get` method in [[Configuration]].
    */
  trait Getter[A] {
    def apply(conf: Configuration, key: String): Option[A]

    def map[B](f: A => B): Getter[B] = new Getter[B] {
      // Each derived getter re-reads the host on every lookup rather than caching, so a changed
      // setting shows up the next time the key is read.
      override def apply(conf: Configuration, key: String): Option[B] = Getter.this.apply(conf, key) map f
    }

    def flatMap[B](f: A => Option[B]): Getter[B] = new Getter[B] {
      // A None from f makes a present but unusable value look the same as a missing key, so
      // getOrElse falls back to its default.
      override def apply(conf: Configuration, key: String): Option[B] = Getter.this.apply(conf, key) flatMap f
    }
  }

  implicit val booleanGetter: Getter[Boolean] = new Getter[Boolean] {
    override def apply(conf: Configuration, key: String) = conf getBoolean key
  }

  implicit val doubleGetter: Getter[Double] = new Getter[Double] {
    override def apply(conf: Configuration, key: String) = conf getDouble key
  }

  implicit val intGetter: Getter[Int] = new Getter[Int] {
    override def apply(conf: Configuration, key: String) = conf getInt key
  }

  implicit val longGetter: Getter[Long] = new Getter[Long] {
    override def apply(conf: Configuration, key: String) = conf getLong key
  }

  implicit val stringGetter: Getter[String] = new Getter[String] {
    override def apply(conf: Configuration, key: String) = conf getString key
  }

  implicit val durationGetter: Getter[JDuration] = new Getter[JDuration] {
    override def apply(conf: Configuration, key: String) = conf getDuration key
  }

  implicit val scalaDurationGetter: Getter[Duration] =
    // Java toNanos throws ArithmeticException for spans beyond about 292 years, and that exception
    // propagates instead of becoming None; for example, 5 seconds becomes 5000000000 ns.
    durationGetter map { d => Duration.fromNanos(d.toNanos) }

  implicit val scalaFiniteDurationGetter: Getter[FiniteDuration] =
    // An infinite duration is reported as absent, never as an error.
    scalaDurationGetter flatMap {
      case d: FiniteDuration => Some(d)
      case _: Duration.Infinite => None
    }

  implicit val dateTimeFormatterGetter: Getter[DateTimeFormatter] =
    stringGetter.flatMap {
      // Matching is case-sensitive, so "Iso" is treated as a pattern.
      case "ISO" | "iso" => Some(DateTimeFormatter.ISO_DATE_TIME) // this one isn't handled by ofPattern(String)
      // An invalid pattern throws IllegalArgumentException, and Try turns it into None.
      case s => Try(DateTimeFormatter.ofPattern(s)).toOption
    }

  /**
   * An unknown zone ID yields GMT rather than None.
   */
  implicit val timeZoneGetter: Getter[TimeZone] = stringGetter.map(TimeZone.getTimeZone)

}
