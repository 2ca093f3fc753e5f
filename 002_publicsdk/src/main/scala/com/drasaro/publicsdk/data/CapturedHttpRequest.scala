package com.drasaro.publicsdk.data

/** Represents a captured HTTP request
  *
  * @param method the HTTP method, such as "GET"
  * @param path the request URI's path component, not including the query string
  * @param rawQueryParameters the request URI's query string, excluding optional `'?'` prefix
  * @param httpVersion the HTTP version, such as "HTTP/1.1", or None if unknown
  * @param rawHeaders the raw headers, separated by `'\n'`
  * @param body the HTTP body, or None if unknown or not applicable
  */
case class CapturedHttpRequest(method: String, path: String, rawQueryParameters: String, httpVersion: Option[String], rawHeaders: String, body: Option[Array[Byte]])
