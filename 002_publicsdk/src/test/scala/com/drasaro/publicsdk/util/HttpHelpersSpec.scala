/*
 * Tests the HTTP helpers. Raw text, bytes or base64 parse into request and response parts. Cookie,
 * query and header strings parse into pairs, or give back the raw text when any piece fails.
 * guessElementType finds where a named element sits in a request. The fixture uses bare newlines,
 * and the headers come back joined with CRLF. Bodies are compared as bytes, so a body that is not
 * UTF-8 must come through unchanged.
 */
package com.drasaro.publicsdk.util

import java.util.Base64

import com.drasaro.publicsdk.data.ElementType
import com.drasaro.publicsdk.util.HttpHelpers._
import org.scalatest.funsuite.AnyFunSuite

class HttpHelpersSpec extends AnyFunSuite {

	/**
	 * The fixture has a name in each place guessElementType searches: query (next), headers, a
	 * form body (user, pass) and cookies (sid, theme).
	 */
	private val rawRequest = "POST /login?next=/home HTTP/1.1\nHost: example.test\nContent-Type: application/x-www-form-urlencoded\nCookie: sid=1; theme=dark\n\nuser=a&pass=b"

	test("a raw or base64 request parses into its parts") {
		val expected = ("POST", "/login", "next=/home", Some("1.1"), "Host: example.test\r\nContent-Type: application/x-www-form-urlencoded\r\nCookie: sid=1; theme=dark", Some("user=a&pass=b"))
		// Both parsing routes must give the same tuple; the body is decoded to a String only for
		// the comparison.
		for (req <- List(HttpRequest.parse(rawRequest), HttpRequest.parseBase64(Base64.getEncoder.encodeToString(rawRequest.getBytes("UTF-8")))))
			assert((req.method, req.path, req.rawQueryParameters, req.httpVersion, req.rawHeaders, req.body.map(new String(_))) === expected)

		// Without a request line, method is empty and version is None, and the first block counts
		// as headers. Nothing follows the blank line, so body is None rather than empty.
		val noRequestLine = HttpRequest.parse("Host: x\n\n")
		assert((noRequestLine.method, noRequestLine.httpVersion, noRequestLine.rawHeaders, noRequestLine.body) === ("", None, "Host: x", None))

		// These bytes are not valid UTF-8, so a byte-for-byte match shows the body is not passed
		// through a text decode.
		val binaryBody = List(0xE9, 0xFF, 0x80).map(_.toByte)
		assert(HttpRequest.parse("POST / HTTP/1.1\nHost: x\n\n".getBytes("UTF-8") ++ binaryBody).body.map(_.toList) === Some(binaryBody))
		assert(HttpResponse.parse("HTTP/1.1 200 OK\nContent-Type: image/png\n\n".getBytes("UTF-8") ++ binaryBody).body.map(_.toList) === Some(binaryBody))
	}

	test("a raw or base64 response parses into its parts, the reason optional") {
		val raw = "HTTP/1.1 404 Not Found\nContent-Type: text/html\n\n<p>gone</p>"
		for (resp <- List(HttpResponse.parse(raw), HttpResponse.parseBase64(Base64.getEncoder.encodeToString(raw.getBytes("UTF-8")))))
			assert((resp.httpVersion, resp.code, resp.reason, resp.rawHeaders, resp.body.map(new String(_))) === (Some("1.1"), Some(404), Some("Not Found"), "Content-Type: text/html", Some("<p>gone</p>")))
		// A status line with no reason and nothing after it gives None for both reason and body.
		val bare = HttpResponse.parse("HTTP/1.0 204\n")
		assert((bare.code, bare.reason, bare.body) === (Some(204), None, None))
		// Empty input gives no version or code and empty header text, rather than an exception.
		val empty = HttpResponse.parse(Array.emptyByteArray)
		assert((empty.httpVersion, empty.code, empty.rawHeaders, empty.body) === (None, None, "", None))
	}

	test("cookies, query and headers parse, or give back the raw text") {
		// Empty cookie pairs are skipped, and only the first = splits name from value. A bare word
		// without = fails the whole parse, which gives Left with the input.
		assert(tryParseCookies("a=1; ; b=x=y") === Right(List("a" -> "1", "b" -> "x=y")))
		assert(tryParseCookies("a=1;flag") === Left("a=1;flag"))
		assert(tryParseQueryParams("q=scan&page=2") === Right(List("q" -> "scan", "page" -> "2")))
		assert(tryParseQueryParams("q=scan&oops") === Left("q=scan&oops"))
		assert(tryParseHeaders("Host: x\nAccept: */*") === Right(List("Host" -> "x", "Accept" -> "*/*")))
		assert(tryParseHeaders("not a header") === Left("not a header"))
	}

	test("guessElementType tries query, header, form body, then cookie") {
		// Renaming next to sid puts sid in both the query and the cookies. The query wins, which
		// shows the search order.
		val request = HttpRequest.parse(rawRequest.replace("next=", "sid="))
		assert(guessElementType("sid", request) === Some(ElementType.QueryParameter))
		assert(guessElementType("Host", request) === Some(ElementType.HttpHeader))
		assert(guessElementType("user", request) === Some(ElementType.FormField))
		assert(guessElementType("theme", request) === Some(ElementType.Cookie))
		assert(guessElementType("other", request) === None)
		// Form fields count only under a urlencoded Content-Type, where parameters such as charset
		// are allowed, or multipart form data; a JSON body is not searched.
		val notAForm = HttpRequest.parse(rawRequest.replace("application/x-www-form-urlencoded", "application/json"))
		assert(guessElementType("user", notAForm) === None)
		val withCharset = HttpRequest.parse(rawRequest.replace("urlencoded", "urlencoded; charset=UTF-8"))
		assert(guessElementType("user", withCharset) === Some(ElementType.FormField))
		val multipart = HttpRequest.parse("POST /upload HTTP/1.1\nContent-Type: multipart/form-data; boundary=XyZ\n\n--XyZ\nContent-Disposition: form-data; name=\"user\"\n\na\n--XyZ--")
		assert(guessElementType("user", multipart) === Some(ElementType.FormField))
		// A name is still found as a query parameter even when the query string as a whole fails
		// to parse.
		val unparsedQuery = request.copy(rawQueryParameters = "flag&id=3")
		assert(guessElementType("id", unparsedQuery) === Some(ElementType.QueryParameter))
	}
}
