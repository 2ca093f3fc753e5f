package com.drasaro.util.syntax

object closeable {

	implicit class CloseAfter[C <: AutoCloseable](val resource: C) extends AnyVal {
		/** Runs `f` on the resource and closes it after, also when `f` throws. */
		def closeAfter[T](f: C => T): T = try f(resource) finally resource.close()
	}
}
