package com.drasaro.log

import org.slf4j.{Logger, LoggerFactory}

/** Gives a class a `logger`, named after the class, that hands on to slf4j.
  */
trait Loggable {
	protected lazy val logger: Logger = LoggerFactory.getLogger(getClass)
}
