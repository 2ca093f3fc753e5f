package com.drasaro.publicsdk.util

import com.drasaro.publicsdk.data.{CapturedHttpRequest, CapturedHttpResponse, ElementType}
import com.drasaro.util.syntax.caseInsensitive._

import java.nio.charset.Charset
import java.util.Base64
import scala.annotation.tailrec

object HttpHelpers {

  /** Attempts to parse raw cookies using the cookie string format "key1=val1;key2=val2;...".
    * @param rawCookies A cookie string.
    * @return If successful, a list of key/value pairs.  Otherwise, the original unparsed input. */
  def tryParseCookies(rawCookies: String): Either[String, List[(String, String)]] =
    tryParseKVList(rawCookies, _.split(";").iterator, "=")

  /** Attempts to parse raw query parameters using the format "k1=v1&k2=v2&...".
    * @param rawQuery A raw query string.
    * @return If successful, a list of key/value pairs.  Otherwise, the original unparsed input. */
  def tryParseQueryParams(rawQuery: String): Either[String, List[(String, String)]] =
    tryParseKVList(rawQuery, _.split("&").iterator, "=")

  /** Attempts to parse raw headers using the header block format "k1: v1\nk2: v2\n...".
    * @param rawHeaders A raw set of HTTP headers.
    * @return If successful, a list of header name/value pairs.  Otherwise, the original unparsed input. */
  def tryParseHeaders(rawHeaders: String): Either[String, List[(String, String)]] =
    tryParseKVList(rawHeaders, _.linesIterator, ":")

  /** Guess the type of a given parameter name, given a captured HTTP request that may contain that name.
    * @param name The parameter name to analyze.
    * @param request A captured HTTP request that may contain the specified parameter.
    * @return An `ElementType` corresponding to the type of parameter most likely for the supplied name, or `None` if
    *         a guess can not be made.  Can emit `QueryParameter`, `FormField`, `HttpHeader`, and `Cookie`.
    */
  def guessElementType(name: String, request: CapturedHttpRequest): Option[ElementType] = {
    val parsedParams = HttpHelpers.tryParseQueryParams(request.rawQueryParameters)
    val parsedHeaders = HttpHelpers.tryParseHeaders(request.rawHeaders)

    implicit class KVListHelpers(kv: Either[String, List[(String, String)]]) {

      def containsKey(key: String, separator: String = "="): Boolean = {
        kv match {
          case Right(kvList) => kvList.exists(_._1 == key)
          // When parsing failed, this falls back to a plain substring search of the raw text for
          // the key followed by the separator.
          case Left(raw) => raw.contains(key + separator)
        }
      }

    }

    // is the specified name a query parameter?
    def asQueryParameter(parsedParams: Either[String,List[(String, String)]], name: String) = {
      if (parsedParams.containsKey(name)) Some(ElementType.QueryParameter) else None
    }

    // is the specified name a header parameter?
    def asHeaderParam(parsedHeaders: Either[String,List[(String, String)]], name: String) = {
      if (parsedHeaders.containsKey(name)) Some(ElementType.HttpHeader) else None
    }

    // is the specified name likely a form body parameter?
    def asFormParam(parsedHeaders: Either[String,List[(String, String)]], request: CapturedHttpRequest, name: String) = {
      for {
        headerKvs <- parsedHeaders.toOption
        // Header names match case-insensitively, and only the first Content-Type header is used;
        // its parameters, such as a multipart boundary or a charset, are left out of the comparison.
        contentType <- headerKvs.collectFirst{ case (ci"Content-Type", ct) => ct.takeWhile(_ != ';').trim }
        if Set("application/x-www-form-urlencoded", "multipart/form-data").contains(contentType)
        bodyBytes <- request.body
        // ISO-8859-1 maps every byte to one char, so decoding never fails on binary bodies.
        body = new String(bodyBytes, scala.io.Codec.ISO8859.charSet)
        // a urlencoded field reads "name=", a multipart part names its field as name="name"
        if body.contains(s"$name=") || body.contains(s"""name="$name"""")
      } yield ElementType.FormField
    }

    // is the specified name a cookie?
    def asCookieParam(parsedHeaders: Either[String,List[(String, String)]], name: String) = {
      for {
        headerKvs <- parsedHeaders.toOption
        rawCookies <- headerKvs.collectFirst{ case (ci"Cookie", c) => c }
        _ <- HttpHelpers.tryParseCookies(rawCookies).toOption.withFilter(_.exists(_._1 == name))
      } yield ElementType.Cookie
    }

    // The checks run in this order and the first match wins, so a name found in both the query and
    // a cookie is reported as QueryParameter.
    asQueryParameter(parsedParams, name)
      .orElse(asHeaderParam(parsedHeaders, name))
      .orElse(asFormParam(parsedHeaders, request, name))
      .orElse(asCookieParam(parsedHeaders, name))
  }

  /**
   * Each entry is split at the first separator only, so "k=a=b" gives ("k", "a=b"). If any entry
   * lacks the separator, the whole parse fails and returns the raw input unchanged, e.g.
   * "a=1;flag" yields Left("a=1;flag").
   */
  private def tryParseKVList(rawKvs: String, toIterator: String => Iterator[String], kvSeparator: String): Either[String, List[(String, String)]] = {
    // Entries are trimmed and blank ones skipped, so "a=1; ;b=2" gives (a,1),(b,2).
    val rawKvList = toIterator(rawKvs).map(_.trim).filterNot(_.isEmpty).toList
    val out = List.newBuilder[(String, String)]

    @tailrec
    def parse(remainingKvs: List[String]): Either[String, List[(String, String)]] = {
      remainingKvs match {
        case Nil => Right(out.result())
        case kv :: tail =>
          kv.split(kvSeparator, 2) match {
            case Array(k, v) =>
              out += (k.trim -> v.trim)
              parse(tail)
            case _ =>
              Left(rawKvs)
          }
      }
    }
    parse(rawKvList)
  }

  object Regex {
    val Header = """(?m)(^\s*[\w\-]+?):(.*)$""".r
    val RequestLine = """(\w+) ([^\s]+) HTTP/([\d\.]+)""".r
    object RequestPath {
      val Reg = """(.*?)(?:\?(.*))?""".r
      def unapply(s: String): Option[(String, Option[String])] = s match {
        // An unmatched query group is null, hence Option: "/a?b=1" gives ("/a", Some("b=1")) and
        // "/a" gives ("/a", None).
        case Reg(path, queryOrNull) => Some(path -> Option(queryOrNull))
        case _ => None
      }
    }
    val ResponseCode = """^\s*HTTP/([\d\.]+)\s+(\d\d\d)(?:\s+([^\r\n]+))?""".r.unanchored
  }
  // matches a line that looks like an HTTP header, yielding the whole line
  object HttpHeaderLine {
    def unapply(line: String): Option[String] = if(Regex.Header.unapplySeq(line).isDefined) Some(line) else None
  }
  object HttpRequest {

    def parse(raw: Array[Byte]): CapturedHttpRequest = parse(new String(raw, scala.io.Codec.ISO8859.charSet), scala.io.Codec.ISO8859.charSet)
    def parseBase64(base64: String): CapturedHttpRequest = parse(Base64.getDecoder.decode(base64))

    /** @param bodyCharset encodes the body; raw bytes come as ISO-8859-1 text, which gives them back unchanged */
    def parse(raw: String, bodyCharset: Charset = Charset.defaultCharset): CapturedHttpRequest = {
      val allLines = raw.linesIterator.toList
      var parsedMethod, parsedPath, parsedParams = ""
      var parsedHttpVersion: Option[String] = None

      // Without a recognisable request line, method, path and query stay empty, the version stays
      // None, and every line is treated as header or body.
      val remainingLines = allLines match {
        case Regex.RequestLine(method, Regex.RequestPath(path, queryOpt), httpVersion) :: tail =>
          parsedMethod = method; parsedPath = path; parsedParams = queryOpt.getOrElse(""); parsedHttpVersion = Some(httpVersion)
          tail
        case _ =>
          allLines
      }
      // Headers end at the first empty line, and drop(1) removes that blank separator before the
      // body.
      val (headers, body) = remainingLines.span(_.nonEmpty)
      // Body lines are rejoined with CRLF whatever their original endings were, then encoded with
      // bodyCharset.
      val bytes = body.drop(1).mkString("\r\n").getBytes(bodyCharset)
      val bodyOpt = if(bytes.nonEmpty) Some(bytes) else None

      CapturedHttpRequest(parsedMethod, parsedPath, parsedParams, parsedHttpVersion, headers.mkString("\r\n"), bodyOpt)
    }
  }
  object HttpResponse {

    def parse(raw: Array[Byte]): CapturedHttpResponse = parse(new String(raw, scala.io.Codec.ISO8859.charSet), scala.io.Codec.ISO8859.charSet)
    def parseBase64(base64: String): CapturedHttpResponse = parse(Base64.getDecoder.decode(base64))

    /** @param bodyCharset encodes the body; raw bytes come as ISO-8859-1 text, which gives them back unchanged */
    def parse(raw: String, bodyCharset: Charset = Charset.defaultCharset): CapturedHttpResponse = {
      val allLines = raw.linesIterator.toList
      var httpVersion: Option[String] = None
      var responseCode: Option[Int] = None
      var responseReason: Option[String] = None

      // an empty input has no first line, and gives an empty response
      val remainingLines = allLines.headOption.getOrElse("") match {
        case Regex.ResponseCode(version, code, reason) =>
          httpVersion = Some(version)
          responseCode = Some(code.toInt)
          // The reason phrase is optional, and its group is null when absent.
          responseReason = Option(reason)
          allLines.drop(1)
        case _ => allLines
      }

      // Headers run until the first line that does not look like a header, and that line is
      // dropped as the separator.
      val (headers, body) = remainingLines.span(Regex.Header.findFirstIn(_).nonEmpty)
      val bytes = body.drop(1).mkString("\r\n").getBytes(bodyCharset)
      val bodyOpt = if(bytes.nonEmpty) Some(bytes) else None

      CapturedHttpResponse(httpVersion, responseCode, responseReason, headers.mkString("\r\n"), bodyOpt)
    }
  }
}
