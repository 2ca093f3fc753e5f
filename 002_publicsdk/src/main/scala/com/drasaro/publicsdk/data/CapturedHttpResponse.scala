/*
 * Holds an HTTP response as optional status-line parts, headers kept as one raw string, and
 * optional body bytes.
 */
package com.drasaro.publicsdk.data

case class CapturedHttpResponse(
                                 httpVersion: Option[String],
                                 code: Option[Int],
                                 reason: Option[String],
                                 rawHeaders: String,
                                 body: Option[Array[Byte]]
                               )
