/*
 * Converts Result values, and the data types nested in them, to and from XML. For each type there
 * is an XmlWrite that emits elements and attributes, and an spac XmlParser that reads the same
 * shape back. Writers hand child values to out.write, which picks the matching implicit writer.
 * Parsers pick child elements with Splitter.xml and decode them through the implicit parser named
 * by as[T], so resultXmlParser at the end reaches all the others. Each parser joins per-field
 * parsers with cats mapN, so its tuple order must match the parameter order of the apply it feeds.
 * Free text is stored base64 encoded, and bad keywords or numbers fail by throwing.
 */
package com.drasaro.publicsdk.testutil

import cats.syntax.apply._
import cats.Inject
import com.drasaro.publicsdk.data._
import io.dylemma.spac._
import io.dylemma.spac.xml._

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import scala.util.Try

/** Contains XML format definitions for converting Result data to/from XML.
  */
object DataXmlFormats {

	/**
	 * Base64.getDecoder throws IllegalArgumentException on malformed input, so a corrupt
	 * description, comment, header or body aborts the whole parse.
	 */
	@inline private def base64DecodeBytes(encoded: String) = Base64.getDecoder.decode(encoded)
	/**
	 * Decodes the bytes as UTF-8, the reverse of the getBytes("UTF-8") calls the writers make
	 * before writeBase64.
	 */
	@inline private def base64DecodeUtf8(encoded: String) = new String(base64DecodeBytes(encoded), "UTF-8")
	private val dateTimeFormat = DateTimeFormatter.ISO_OFFSET_DATE_TIME

	/**
	 * Pairs formatting with lenient parsing: prj wraps the parse in Try, so any time string that
	 * fails to parse becomes None instead of an error. Tool comments rely on this, so a bad time
	 * attribute silently drops the time.
	 */
	private val DateTimeAsString = new Inject[ZonedDateTime, String] {
		def inj: ZonedDateTime => String = dateTimeFormat.format
		def prj: String => Option[ZonedDateTime] = dt => Try(ZonedDateTime.from(dateTimeFormat.parse(dt))).toOption
	}

	/**
	 * Carries one additional value plus the flags the writer needs. isIdentifying is None for HTTP
	 * variants and Some(true) or Some(false) for results, where the flag decides which
	 * AdditionalValues collection the parser puts the entry back into.
	 */
	case class AdditionalValuesEntry(key: AdditionalValueKey, value: AdditionalValue, isIdentifying: Option[Boolean], includeInHash: Boolean)

	implicit lazy val additionalValuesEntryXmlWrite: XmlWrite[AdditionalValuesEntry] = XmlWrite { (e, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._
		// The key and include-in-hash attributes are always passed, is-identifying only as an
		// Option. The value is written as plain character text, not base64 like descriptions.
		out.writeElem("additional-value", e.isIdentifying.map("is-identifying" -> _), "key" -> e.key.label, "include-in-hash" -> e.includeInHash) {
			out.writeCharacters(e.value.value)
		}
	}
	/**
	 * Reads key, text and the optional include-in-hash attribute. When the attribute is absent,
	 * the one-argument AdditionalValue constructor supplies its own default. Otherwise only the
	 * exact string "true" counts as true, so include-in-hash="yes" yields false. Each element
	 * becomes a BuilderInput holding a single value.
	 */
	implicit lazy val additionalValuesBuilderInputXmlParser: XmlParser[AdditionalValues.BuilderInput] = (
		XmlParser.attr("key").map(AdditionalValueKey(_)),
		XmlParser.forText,
		XmlParser.attrOpt("include-in-hash")
	) mapN { (key, value, optIncludeInHash) =>
		val asAv = optIncludeInHash
			.map(_ == "true")
			.fold(AdditionalValue(value))(AdditionalValue(value, _))
		AdditionalValues.BuilderInput(key, Iterable(asAv))
	}
	/**
	 * Matches additional-value elements whose is-identifying attribute is exactly "true"; the next
	 * matcher takes exactly "false". Entries with no such attribute, or any other value, match
	 * neither and are skipped when a Result is parsed.
	 */
	val additionalValueIdentifying = (elem("additional-value") & attr("is-identifying")).filter(_ == "true")
	val additionalValueNonIdentifying = (elem("additional-value") & attr("is-identifying")).filter(_ == "false")

	implicit lazy val descriptionXmlWrite: XmlWrite[Description] = XmlWrite { (d,out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._
		// Description.Format.toKeyword and fromKeyword are the two directions of one mapping; the
		// parser throws IllegalArgumentException for any keyword fromKeyword rejects.
		val formatAttr = "format" -> Description.Format.toKeyword(d.format)
		out.writeElem("description", formatAttr) {
			// The content is base64 encoded, so markup or whitespace in the description survives
			// the round trip unchanged.
			out.writeBase64(d.content.getBytes("UTF-8"))
		}
	}
	implicit lazy val descriptionXmlParser: XmlParser[Description] = (
		XmlParser.attr("format").map { format => Description.Format.fromKeyword(format).getOrElse(throw new IllegalArgumentException(s"invalid description format: $format")) },
		XmlParser.forText.map { encoded => base64DecodeUtf8(encoded) }
	) mapN Description.apply

	/**
	 * Scope hints are joined with ';' into one attribute, for example List(Tool, ManualEntry)
	 * gives scopes="Tool;ManualEntry". An empty list writes no attribute at all.
	 */
	implicit lazy val scopeHintsAsAttributes: XmlWrite.AsAttributes[List[DescriptorScopeHint]] = scopeHints =>
		if (scopeHints.isEmpty) XmlWrite.Attributes.empty
		else XmlWrite.Attributes.autoWrap("scopes" ->
			scopeHints.view.map {
				case DescriptorScopeHint.Tool        => "Tool"
				case DescriptorScopeHint.RuleSet     => "RuleSet"
				case DescriptorScopeHint.ManualEntry => "ManualEntry"
			}.mkString(";")
		)
	/**
	 * A missing scopes attribute reads as Nil, matching the writer's empty case. The match accepts
	 * only the three names, so any other token, including the empty token left by a trailing ';',
	 * throws a MatchError.
	 */
	lazy val scopeHintsAttributeParser: XmlParser[List[DescriptorScopeHint]] = XmlParser.attrOpt("scopes").map(_.fold[List[DescriptorScopeHint]](Nil) { scopes =>
		scopes.split(';').toList.map {
			case "Tool"        => DescriptorScopeHint.Tool
			case "RuleSet"     => DescriptorScopeHint.RuleSet
			case "ManualEntry" => DescriptorScopeHint.ManualEntry
		}
	})
	implicit lazy val descriptorHintsXmlWrite: XmlWrite[DescriptorHints] = XmlWrite { (hints,out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._
		// Hints equal to DescriptorHints.empty produce no element. The DescriptorData parser
		// substitutes DescriptorHints.empty when the element is missing, so the round trip still
		// holds.
		if (hints != DescriptorHints.empty) {

			// hints.scopes becomes an attribute through scopeHintsAsAttributes; the Option entries
			// are passed as Options.
			val attrs = List[XmlWrite.Attributes](
				hints.scopes,
				hints.code.map("code" -> _),
				hints.name.map("name" -> _),
				hints.severity.map { s => "severity" -> Severity.toFormalName(s) },
				hints.cwe.map { id => "cwe" -> id }
			)
			out.writeElem("descriptor-hints", attrs:_*) {
				// Each hierarchy entry is written as an empty <node value=.../> inside one
				// <hierarchy> element, and the parser rebuilds the list from those value
				// attributes.
				hints.hierarchy.foreach { hierarchy =>
					out.writeElem("hierarchy") {
						hierarchy.foreach { node =>
							out.writeElem("node", "value" -> node) {}
						}
					}
				}
				hints.description.foreach { out.write(_) }
			}
		}
	}
	/**
	 * The tuple order (hierarchy, scopes, code, name, severity, cwe, description) must follow
	 * DescriptorHints.apply. A non-numeric cwe throws NumberFormatException, and an unknown
	 * severity name throws IllegalArgumentException.
	 */
	implicit lazy val descriptorHintsXmlParser: XmlParser[DescriptorHints] = (
		Splitter.xml(* \ "hierarchy").as(Splitter.xml(* \ "node").attr("value").parseToList).parseFirstOpt,
		scopeHintsAttributeParser,
		XmlParser.attrOpt("code"),
		XmlParser.attrOpt("name"),
		XmlParser.attrOpt("severity").map(_.map { severity => Severity.fromFormalName(severity).getOrElse(throw new IllegalArgumentException(s"invalid severity: $severity")) }),
		XmlParser.attrOpt("cwe").map(_.map(_.toInt)),
		Splitter.xml(* \ "description").as[Description].parseFirstOpt,
	) mapN DescriptorHints.apply
	/**
	 * The reader accepts both element names, while descriptorDataXmlWrite always writes
	 * descriptor-data.
	 */
	private def descriptorDataElement = elem("descriptor-data") | elem("tool-data") // either element name is accepted
	implicit lazy val descriptorDataXmlWrite: XmlWrite[DescriptorData] = XmlWrite { (dd,out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		// The category list is joined with '/' into one attribute, and the code is kept in its own
		// attribute.
		val attrs = List[XmlWrite.Attributes](
			"tool" -> dd.tool.value,
			"category" -> dd.category.mkString("/"),
			"code" -> dd.code,
		)
		out.writeElem("descriptor-data", attrs:_*) {
			out.write(dd.descriptorHints)
		}
	}
	/**
	 * The category is split on '/' with empty segments dropped, and the code is appended as the
	 * last element. For example, category="a//b" with code="c" gives List("a", "b", "c"). A
	 * missing descriptor-hints child becomes DescriptorHints.empty.
	 */
	implicit lazy val descriptorDataXmlParser:XmlParser[DescriptorData] = (
		XmlParser.attr("tool").map(ToolName),
		XmlParser.attr("category").map(_.split('/').toList.filter(_.nonEmpty)),
		XmlParser.attr("code"),
		Splitter.xml(* \ "descriptor-hints").as[DescriptorHints].parseFirstOpt.map(_.getOrElse(DescriptorHints.empty))
	) mapN { (tool, category, code, hints) =>
		DescriptorData(tool, category :+ code, hints)
	}
	/**
	 * Point(n) writes start and end with the same value, so a Point and a Range with equal ends
	 * look alike in XML. The parser rebuilds both through LocationRange(start, end).
	 */
	implicit lazy val locationRangeAsAttributes: XmlWrite.AsAttributes[LocationRange] = {
		case LocationRange.Indeterminate => XmlWrite.Attributes.autoWrap("is-indeterminate" -> "true")
		case LocationRange.Point(n) => XmlWrite.Attributes.autoWrap(List("start" -> n, "end" -> n))
		case LocationRange.Range(start, end) => XmlWrite.Attributes.autoWrap(List("start" -> start, "end" -> end))
	}
	/**
	 * Indeterminate wins whenever is-indeterminate reads as true, whatever start and end say.
	 * Otherwise a start attribute is required, and end stays optional. An element with neither
	 * yields None rather than failing. A non-boolean flag or non-numeric bound throws.
	 */
	implicit lazy val locationRangeXmlParser: XmlParser[Option[LocationRange]] = (
		XmlParser.attrOpt("is-indeterminate").map(_.map(_.toBoolean)),
		XmlParser.attrOpt("start").map(_.map(_.toInt)),
		XmlParser.attrOpt("end").map(_.map(_.toInt))
	) mapN {
		case (Some(true), _, _)    => Some(LocationRange.Indeterminate)
		case (_, Some(start), end) => Some(LocationRange(start, end))
		case _                     => None
	}
	implicit lazy val locationXmlWrite: XmlWrite[Location] = XmlWrite { (loc,out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		val attrs = List[XmlWrite.Attributes](
			"is-normalized" -> loc.isNormalized,
			"path-type" -> PathType.AsKeyword(loc.pathType),
			"path" -> loc.path
		)
		out.writeElem("location", attrs:_*) {
			// line and column are empty elements whose attributes come from
			// locationRangeAsAttributes. Each is written only when the location has it.
			loc.line.foreach { line => out.writeElem("line", line)() }
			loc.column.foreach { col => out.writeElem("column", col)() }
		}
	}
	/**
	 * A plain Location is built first and wrapped in Location.Normalized only when is-normalized
	 * is "true". That attribute is required, and the writer always emits it. A line or column
	 * element whose attributes give no range is flattened to None.
	 */
	implicit lazy val locationXmlParser: XmlParser[Location] = {
		val parseNonNormalized = (
			XmlParser.attr("path-type").map { pt => PathType.AsKeyword.unapply(pt).getOrElse(throw new IllegalArgumentException(s"invalid path type: $pt")) },
			XmlParser.attr("path"),
			Splitter.xml(* \ "line").as[Option[LocationRange]].parseFirstOpt.map(_.flatten),
			Splitter.xml(* \ "column").as[Option[LocationRange]].parseFirstOpt.map(_.flatten)
		) mapN Location.apply
		val parseNormalizedFlag = XmlParser.attr("is-normalized").map(_.toBoolean)
		(parseNonNormalized, parseNormalizedFlag) mapN { (nn, flag) =>
			if (flag) Location.Normalized(nn) else nn
		}
	}
	/**
	 * A scheme with no tracked fields is not written. Reading the host back then gives no tracking
	 * scheme, unless a legacy tracking-methods element is present.
	 */
	implicit lazy val hostTrackingSchemeXmlWrite: XmlWrite[Host.TrackingScheme] = XmlWrite { (scheme, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		if (scheme.trackedFields.nonEmpty) {
			val schemeAttrs = List[XmlWrite.Attributes](
				"tool-name" -> scheme.tool.value,
				"identifier" -> scheme.identifier,
				"friendly-name" -> scheme.friendlyName
			)

			out.writeElem("tracking-scheme", schemeAttrs:_*) {
				scheme.trackedFields.foreach { tf =>

					out.writeElem("tracked-field") {
						// A tracked-field holds either a <custom> child carrying the field's
						// attributes or the native field's friendly name as text.
						tf match {
							case custom: HostField.Custom =>
								import custom._
								val customAttrs = List[XmlWrite.Attributes](
									"tool-name" -> tool.value,
									"identifier" -> identifier,
									"friendly-name" -> friendlyName,
									"is-identifying" -> isIdentifying,
								)
								out.writeElem("custom", customAttrs:_*)()

							case native: HostField.Native =>
								out.writeCharacters { HostField.Native.AsFriendlyName(native) }
						}
					}
				}
			}
		}
	}
	/**
	 * The tool-name, identifier and friendly-name parsers read the scheme's own attributes. The
	 * custom-field parser reads the same names from the nested <custom> element.
	 */
	implicit lazy val hostTrackingSchemeXmlParser: XmlParser[Host.TrackingScheme] = {
		val toolName    = XmlParser.attr("tool-name").map(ToolName)
		val identifier  = XmlParser.attr("identifier")
		val friendlyName= XmlParser.attr("friendly-name")
		val trackedField= Splitter.xml(* \ "tracked-field")

		val customFieldAsElem = (
			XmlParser.attr("tool-name").map(ToolName),
			XmlParser.attr("identifier"),
			XmlParser.attr("friendly-name"),
			XmlParser.attr("is-identifying").map(_.toBoolean)
		) mapN HostField.Custom

		// Only friendly names recognised by HostField.Native.AsFriendlyName are accepted; anything
		// else throws IllegalArgumentException, quoting the text.
		val nativeFieldAsText = XmlParser.forText.map {
			case HostField.Native.AsFriendlyName(nativeField) => nativeField
			case nf => throw new IllegalArgumentException(s"Invalid native field: '$nf'")
		}

		(
			toolName,
			identifier,
			friendlyName,
			trackedField.joinBy(Splitter.xml(* \ "custom").joinBy(customFieldAsElem).parseFirst orElse nativeFieldAsText).parseToList.map(_.toSet)
		) mapN Host.TrackingScheme.apply
	}
	/** Parses the legacy <tracking-methods> format. Only a single <tracking-method> element whose
	  * tracked field is a native host field is supported; a <custom> field, an unknown native field
	  * name, or any number of <tracking-method> elements other than one causes an
	  * UnsupportedOperationException.
	  */
	lazy val legacyTrackingMethodsParser: XmlParser[Host.TrackingScheme] = {
		// The parser is applied to a <tracking-methods> element's own substream, so the matcher
		// starts from that element and selects its tracking-method children.
		val legacyTrackingMethod = Splitter.xml(elem("tracking-methods") \ "tracking-method")
			.joinBy((
				XmlParser.attr("tool-name").map(ToolName),
				XmlParser.attr("identifier"),
				XmlParser.attr("friendly-name"),
				XmlParser.forText, // native field friendly-name
				Splitter.xml(* \ "custom").joinBy(Parser.pure(true)).parseFirstOpt.map(_.getOrElse(false))
			).mapN { (toolName, identifier, friendlyName, nativeFieldFriendlyName, hasCustomElement) =>
				// expect only native fields in the legacy tracking-methods - scream if we see a <custom> element
				if (hasCustomElement) {
					throw new UnsupportedOperationException("Legacy <tracking-method> element had a <custom> field, which is unsupported by this parser")
				}
				val nativeField = HostField.Native.AsFriendlyName.unapply(nativeFieldFriendlyName).getOrElse {
					throw new UnsupportedOperationException(s"Legacy <tracking-method> element specified $nativeFieldFriendlyName as the tracked field, which doesn't match any known native host field")
				}
				(toolName, identifier, friendlyName, nativeField)
			})

		// Exactly one parsed tracking-method becomes a one-field scheme. Any other count,
		// including zero, reaches the throwing case.
		legacyTrackingMethod.parseToList.map {
			case List((toolName, identifier, friendlyName, nativeField)) =>
				Host.TrackingScheme(toolName, identifier, friendlyName, Set(nativeField))

			case _ =>
				throw new UnsupportedOperationException("Legacy <tracking-methods> element contained multiple <tracking-method> elements, related to an old bug in the expected-results serializer. Please re-generate the file to get the correct format")
		}
	}
	implicit lazy val hostXmlWrite: XmlWrite[Host] = XmlWrite { (host, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		out.writeElem("host") {
			// The writer is passed explicitly; it writes nothing for a scheme with no tracked
			// fields.
			host.customTrackingScheme.foreach { scheme => out.write(scheme)(hostTrackingSchemeXmlWrite) }

			// sort the values for a consistent output order
			val entries = host.values.iterator.flatMap {
				case (field,values) => values.iterator.map { value => field -> value }
			}.toList.sortBy {
				case (field: HostField.Native, value) => HostField.Native.AsKeyword(field) -> value
				case (custom: HostField.Custom, value) => custom.identifier -> value
			}

			entries.foreach {
				case (field: HostField.Native, value) =>
					// A native field becomes an element named by its keyword, with the value as
					// text. This is the name the parser's nativeFieldElem matcher looks up again.
					out.writeElem(HostField.Native.AsKeyword(field)) {
						out.writeCharacters(value)
					}
				case (field: HostField.Custom, value) =>
					val attrs = List[XmlWrite.Attributes](
						"tool-name" -> field.tool.value,
						"identifier" -> field.identifier,
						"friendly-name" -> field.friendlyName,
						"is-identifying" -> field.isIdentifying
					)
					out.writeElem("custom", attrs:_*) {
						out.writeCharacters(value)
					}
			}
		}
	}
	/**
	 * Any child whose element name is a known native keyword is taken as a native field. Children
	 * with other names, apart from those handled separately, are ignored.
	 */
	implicit lazy val hostXmlParser: XmlParser[Host] = {
		val nativeFieldElem = extractElemName.flatMap { name => HostField.Native.AsKeyword.unapply(name) }
		// The matched field becomes the context, and a text parser is built per element to pair
		// the field with its value.
		val captureNativeEntries = Splitter.xml(* \ nativeFieldElem).map { field => XmlParser.forText.map(field -> _) }
		val captureCustomEntries = Splitter.xml(* \ "custom").joinBy((
			(
				XmlParser.attr("tool-name").map(ToolName),
				XmlParser.attr("identifier"),
				XmlParser.attr("friendly-name"),
				XmlParser.attr("is-identifying").map(_.toBoolean)
			) mapN HostField.Custom,
			XmlParser.forText
		).tupled)
		// merge combines the native and custom streams into one list of (field, value) pairs for
		// Host's varargs constructor.
		val captureEntries = captureNativeEntries merge captureCustomEntries

		(
			Splitter.xml(* \ "tracking-scheme").as[Host.TrackingScheme].parseFirstOpt,
			Splitter.xml(* \ "tracking-methods").as(legacyTrackingMethodsParser).parseFirstOpt,
			captureEntries.parseToList
		) mapN { (trackingScheme, legacyTrackingMethods, hostValueEntries) =>
			// A current <tracking-scheme> takes precedence over a legacy <tracking-methods>; when
			// neither is present, customTrackingScheme stays None.
			Host(hostValueEntries:_*).copy(
				customTrackingScheme = trackingScheme.orElse(legacyTrackingMethods)
			)
		}
	}
	implicit lazy val cveXmlWrite: XmlWrite[Cve] = XmlWrite { (cve, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._
		out.writeElem("cve", "year" -> cve.year, "sequenceNumber" -> cve.sequenceNumber)()
	}
	/**
	 * Both attributes are required and must be integers, or toInt throws NumberFormatException.
	 */
	implicit lazy val cveParser: XmlParser[Cve] = (
		XmlParser.attr("year").map(_.toInt),
		XmlParser.attr("sequenceNumber").map(_.toInt)
	) mapN Cve.apply
	implicit lazy val elementXmlWrite: XmlWrite[Element] = XmlWrite { (e, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		// name and short-name are passed as Options, and the element has no content.
		out.writeElem("element", "type" -> ElementType.AsTypeName(e.elementType), e.name.map("name" -> _), e.shortName.map("short-name" -> _)) {}
	}
	/**
	 * The type goes through AsTypeName.unapply(...).get, so an unknown type name throws
	 * NoSuchElementException rather than the IllegalArgumentException used elsewhere.
	 */
	implicit lazy val elementXmlParser: XmlParser[Element] = (
		XmlParser.attr("type").map(ElementType.AsTypeName.unapply(_).get),
		XmlParser.attrOpt("name"),
		XmlParser.attrOpt("short-name")
	) mapN Element.apply

	/**
	 * The writer works on the whole list: an empty list writes nothing. Each node writes its
	 * location, an optional remark, then its nested flows through this same writer, so nesting
	 * recurses to any depth.
	 */
	implicit lazy val dataFlowXmlWrite: XmlWrite[List[DataFlow]] = XmlWrite { (flows, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		if (flows.nonEmpty) {
			out.writeElem("data-flows") {
				flows.foreach { flow =>
					out.writeElem("data-flow") {
						flow.nodes.foreach { node =>
							out.writeElem("data-flow-node") {
								out.write(node.location)
								node.remark.foreach { remark => out.writeElem("remark")(out.writeCharacters(remark)) }
								out.write(node.nestedFlows)
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Reads the contents of one <data-flow> element. The two parsers refer to each other, node to
	 * nested flows and flow to nodes, so both are lazy: each can name the other before it is
	 * built.
	 */
	implicit lazy val dataFlowXmlParser: XmlParser[DataFlow] = {

		lazy val dataFlowElemParser: XmlParser[DataFlow] = Splitter.xml(* \ "data-flow-node").map { _ =>
			dataFlowNodeElemParser
		}.parseToList.map { nodes => DataFlow(nodes) }

		// Every node needs a <location> (parseFirst), while the remark is optional. Nested flows
		// come from the node's own data-flows/data-flow children, matching the writer.
		lazy val dataFlowNodeElemParser: XmlParser[DataFlow.Node] = (
			Splitter.xml(* \ "location").as[Location].parseFirst,
			Splitter.xml(* \ "remark").text.parseFirstOpt,
			Splitter.xml(* \ "data-flows" \ "data-flow").map(_ => dataFlowElemParser).parseToList
		) mapN DataFlow.Node.apply

		dataFlowElemParser // our starting point is a series of nodes
	}
	implicit lazy val capturedHttpRequestXmlWrite: XmlWrite[CapturedHttpRequest] = XmlWrite { (req, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		// method, path and query-parameters are always written; http-version is passed as an
		// Option.
		val attrs = List[XmlWrite.Attributes](
			"method" -> req.method,
			"path" -> req.path,
			"query-parameters" -> req.rawQueryParameters,
			req.httpVersion.map("http-version" -> _)
		)
		out.writeElem("request", attrs:_*) {
			// Headers are always written, even when empty, as base64 of their UTF-8 bytes.
			out.writeElem("headers") {
				out.writeBase64(req.rawHeaders.getBytes("UTF-8"))
			}
			req.body.foreach { body =>
				// body-length records the byte count for readers of the XML; the parser ignores it
				// and takes the length from the decoded bytes.
				out.writeElem("body", "body-length" -> body.length) {
					out.writeBase64(body)
				}
			}
		}
	}
	/**
	 * A missing headers element reads as "". A missing body reads as None. The tuple order must
	 * follow CapturedHttpRequest.apply.
	 */
	implicit lazy val capturedHttpRequestXmlParser: XmlParser[CapturedHttpRequest] = (
		XmlParser.attr("method"),
		XmlParser.attr("path"),
		XmlParser.attr("query-parameters"),
		XmlParser.attrOpt("http-version"),
		Splitter.xml(* \ "headers").text.map(base64DecodeUtf8).parseFirstOpt.map(_.getOrElse("")),
		Splitter.xml(* \ "body").text.map(base64DecodeBytes).parseFirstOpt
	) mapN CapturedHttpRequest.apply
	implicit lazy val capturedHttpResponseXmlWrite: XmlWrite[CapturedHttpResponse] = XmlWrite { (resp, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		val attrs = List[XmlWrite.Attributes](
			resp.httpVersion.map("http-version" -> _),
			resp.code.map("code" -> _),
			resp.reason.map("reason" -> _)
		)
		out.writeElem("response", attrs:_*) {
			out.writeElem("headers") {
				out.writeBase64(resp.rawHeaders.getBytes("UTF-8"))
			}
			resp.body.foreach { body =>
				out.writeElem("body", "body-length" -> body.length) {
					out.writeBase64(body)
				}
			}
		}
	}
	/**
	 * All three attributes are optional, but a code that is present must be an integer, or toInt
	 * throws.
	 */
	implicit lazy val capturedHttpResponseXmlParser: XmlParser[CapturedHttpResponse] = (
		XmlParser.attrOpt("http-version"),
		XmlParser.attrOpt("code").map(_.map(_.toInt)),
		XmlParser.attrOpt("reason"),
		Splitter.xml(* \ "headers").text.map(base64DecodeUtf8).parseFirstOpt.map(_.getOrElse("")),
		Splitter.xml(* \ "body").text.map(base64DecodeBytes).parseFirstOpt
	) mapN CapturedHttpResponse.apply
	implicit lazy val httpVariantXmlWrite: XmlWrite[HttpVariant] = XmlWrite { (v, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		out.writeElem("variant") {
			v.request.foreach(out.write(_))
			v.response.foreach(out.write(_))
			// Variant values are written without is-identifying, because HttpVariant keeps one
			// AdditionalValues collection. An empty collection writes no element.
			if (v.additionalValues.entries.nonEmpty) {
				out.writeElem("additional-values") {
					v.additionalValues.entries.foreach { case (k, value) =>
						out.write(AdditionalValuesEntry(k, value, None, value.includeInHash))
					}
				}
			}
		}
	}
	/**
	 * Variant additional values are read without the is-identifying filters Result uses, so every
	 * additional-value child counts. Missing request or response elements give None.
	 */
	implicit lazy val httpVariantXmlParser: XmlParser[HttpVariant] = (
		Splitter.xml(* \ "request").as[CapturedHttpRequest].parseFirstOpt,
		Splitter.xml(* \ "response").as[CapturedHttpResponse].parseFirstOpt,
		Splitter.xml(* \ "additional-values" \ "additional-value").as[AdditionalValues.BuilderInput].parseToList.map(AdditionalValues(_: _*)),
	) mapN HttpVariant.apply
	implicit lazy val toolCommentXmlWrite: XmlWrite[ToolComment] = XmlWrite { (c, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		// The time is written through DateTimeAsString in ISO offset format, and it is read back
		// with the lenient prj, so a bad value comes back as None.
		val attrs = List[XmlWrite.Attributes](
			"tool" -> c.sourceTool.value,
			c.time.map { t => "time" -> DateTimeAsString(t) },
			c.commenter.map("commenter" -> _)
		)
		out.writeElem("tool-comment", attrs:_*) {
			out.writeBase64(c.content.getBytes("UTF-8"))
		}
	}
	/**
	 * tool is required. The comment content is base64 text decoded as UTF-8.
	 */
	implicit lazy val toolCommentXmlParser: XmlParser[ToolComment] = (
		XmlParser.attr("tool").map(ToolName),
		XmlParser.attrOpt("time").map(_.flatMap(DateTimeAsString.prj)),
		XmlParser.attrOpt("commenter"),
		XmlParser.forText.map(base64DecodeUtf8)
	) mapN ToolComment.apply
	implicit lazy val containerImageAliasXmlWrite: XmlWrite[ContainerImageAlias] = XmlWrite { (cia, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		// Each alias form has its own element name (explicit, uri or simple), which is the name
		// the parser dispatches on.
		cia match {
			case cia: ContainerImageAlias.Explicit =>
				val attrs = List[XmlWrite.Attributes](
					cia.registryHost.map("registry-host" -> _),
					cia.registryLabel.map("registry-label" -> _),
					"repository" -> cia.repository,
					cia.tag.map("tag" -> _),
					cia.layerDigest.map("layer" -> _)
				)
				out.writeElem("explicit", attrs:_*)()

			case ContainerImageAlias.ImageUri(uri) =>
				out.writeElem("uri", "value" -> uri)()

			case ContainerImageAlias.SimpleName(name) =>
				out.writeElem("simple", "name" -> name)()
		}
	}
	/**
	 * Matches only the three alias element names and carries the matched name as context for
	 * getContainerImageAliasParser.
	 */
	lazy val containerImageAliasElement = (elem("explicit") | elem("uri") | elem("simple")) & extractElemName
	/**
	 * Picks the parser for an alias form by its element name. The default case is reached only by
	 * direct calls, since containerImageAliasElement admits just the three names.
	 */
	def getContainerImageAliasParser(tagName: String): XmlParser[ContainerImageAlias] = tagName match {
		case "explicit" => (
			XmlParser.attrOpt("registry-host"),
			XmlParser.attrOpt("registry-label"),
			XmlParser.attr("repository"),
			XmlParser.attrOpt("tag"),
			XmlParser.attrOpt("layer")
		) mapN ContainerImageAlias.Explicit.apply
		case "uri" => XmlParser.attr("value").map(ContainerImageAlias.ImageUri)
		case "simple" => XmlParser.attr("name").map(ContainerImageAlias.SimpleName)
		case _ => throw new IllegalArgumentException(s"ContainerImageAlias can only be parsed from <explicit>, <uri>, or <simple> elements, but got <$tagName>")
	}
	implicit lazy val containerImageSpecifierXmlWrite: XmlWrite[ContainerImageSpecifier] = XmlWrite { (image, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		val attrs = List[XmlWrite.Attributes]("digest" -> image.digest)
		// digest is always written. The aliases and layers wrappers are written only when
		// non-empty; reading a missing wrapper gives an empty list.
		out.writeElem("image", attrs:_*) {
			if (image.aliases.nonEmpty) {
				out.writeElem("aliases") {
					image.aliases.foreach(out.write(_))
				}
			}
			if (image.layers.nonEmpty) {
				out.writeElem("layers") {
					image.layers.foreach { digest =>
						out.writeElem("layer", "digest" -> digest)()
					}
				}
			}
		}
	}
	/**
	 * The tuple order (aliases, digest, layers) follows ContainerImageSpecifier.apply, not the
	 * attribute-first order the writer uses.
	 */
	implicit lazy val containerImageSpecifierXmlParser: XmlParser[ContainerImageSpecifier] = (
		Splitter.xml(* \ "aliases"  \ containerImageAliasElement).map(getContainerImageAliasParser).parseToList,
		XmlParser.attr("digest"),
		Splitter.xml(* \ "layers" \ "layer").attr("digest").parseToList,
	) mapN ContainerImageSpecifier.apply
	implicit lazy val containerInfoXmlWrite: XmlWrite[ContainerInfo] = XmlWrite { (container, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		// The primary image is written as a direct <image> child. The parser's * \ "image" matches
		// only direct children, so images inside alternative-images are never taken for the
		// primary one.
		out.writeElem("container") {
			out.write(container.primaryImage)
			if (container.alternativeImages.nonEmpty) {
				out.writeElem("alternative-images") {
					container.alternativeImages.foreach(out.write(_))
				}
			}
		}
	}
	/**
	 * The primary image is required (parseFirst). Alternatives come from alternative-images/image
	 * and default to an empty list.
	 */
	implicit lazy val containerInfoXmlParser: XmlParser[ContainerInfo] = (
		Splitter.xml(* \ "image").as[ContainerImageSpecifier].parseFirst,
		Splitter.xml(* \ "alternative-images" \ "image").as[ContainerImageSpecifier].parseToList
	) mapN ContainerInfo.apply
	implicit lazy val componentXmlWrite: XmlWrite[Component] = XmlWrite { (c, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		val attrs = List[XmlWrite.Attributes](
			"name" -> c.name,
			c.version.map("version" -> _),
			c.forge.map("forge" -> _),
			c.identifier.map("identifier" -> _),
			c.packageUrl.map("package-url" -> _),
			"match-type" -> MatchType.AsKeyword(c.matchType)
		)
		out.writeElem("component", attrs:_*)()
	}
	/**
	 * A match-type keyword that MatchType.AsKeyword does not recognise throws
	 * IllegalArgumentException. Every other attribute except name is optional.
	 */
	implicit lazy val componentXmlParser: XmlParser[Component] = (
		XmlParser.attr("name"),
		XmlParser.attrOpt("version"),
		XmlParser.attrOpt("forge"),
		XmlParser.attrOpt("identifier"),
		XmlParser.attrOpt("package-url"),
		XmlParser.attr("match-type").map { mt => MatchType.AsKeyword.unapply(mt).getOrElse(throw new IllegalArgumentException(s"invalid match type: $mt")) }
	) mapN Component.apply
	implicit lazy val resultXmlWrite: XmlWrite[Result] = XmlWrite { (result, out) =>
		import XmlWrite.Implicits._
		import XmlWrite.Attributes._

		val attrs = List[XmlWrite.Attributes](
			"detection-method" -> result.detectionMethod.name,
			result.severity.map { s => "severity" -> Severity.toFormalName(s) },
			result.cwe.map("cwe" -> _),
			result.triageStatus.map { s => "status" -> TriageStatus.AsIdString(s) }
		)
		// The child order written here is only a convention, since the parser selects children by
		// name. <cves> is written even when the list is empty.
		out.writeElem("result", attrs:_*) {
			out.write(result.toolData)
			out.writeElem("cves") {
				result.cves.foreach { cve => out.write(cve) }
			}
			result.location.foreach { loc => out.write(loc) }
			result.host.foreach { host => out.write(host) }
			result.element.foreach { element => out.write(element) }
			out.write(result.dataFlow)
			if (result.variants.nonEmpty) {
				out.writeElem("variants") {
					result.variants.foreach { vari => out.write(vari) }
				}
			}
			result.description.foreach { desc => out.write(desc) }
			if (result.toolComments.nonEmpty) {
				out.writeElem("tool-comments") {
					result.toolComments.foreach { comment => out.write(comment) }
				}
			}
			// Both collections share one additional-values element. is-identifying="false" marks
			// additional values and "true" marks identity values, which the parser splits apart
			// again with the two filtered matchers.
			if (result.additionalValues.entries.nonEmpty || result.identityValues.entries.nonEmpty) {

				out.writeElem("additional-values") {

					result.additionalValues.entries.foreach { case (k, value) =>
						out.write(AdditionalValuesEntry(k, value, Some(false), value.includeInHash))
					}
					result.identityValues.entries.foreach { case (k, value) =>
						out.write(AdditionalValuesEntry(k, value, Some(true), value.includeInHash))
					}

				}
			}
			result.container.foreach { container =>
				out.write(container)
			}
		}
	}
	/**
	 * The value is strict rather than lazy, so the object's initialisation builds it and forces
	 * every lazy parser it refers to. descriptor-data or tool-data is required.
	 * InputContextRelation.identity is always supplied because it is never serialised. Identity
	 * values are parsed before additional values to follow Result.apply's parameter order.
	 */
	implicit val resultXmlParser: XmlParser[Result] = (
		Splitter.xml(* \ descriptorDataElement).as[DescriptorData].parseFirst,
		XmlParser.attr("detection-method").map(name => DetectionMethod.fromName(name).getOrElse(throw new IllegalArgumentException(s"Invalid detection method name: $name"))),
		Parser.pure(InputContextRelation.identity),
		XmlParser.attrOpt("severity").map(_.map { severity => Severity.fromFormalName(severity).getOrElse(throw new IllegalArgumentException(s"invalid severity: $severity")) }),
		XmlParser.attrOpt("cwe").map(_.map(_.toInt)),
		Splitter.xml(* \ "cves" \ "cve").as[Cve].parseToList,
		XmlParser.attrOpt("status").map(_.map { status => TriageStatus.AsIdString.unapply(status).getOrElse(throw new IllegalArgumentException(s"invalid status: $status")) }),
		Splitter.xml(* \ "location").as[Location].parseFirstOpt,
		Splitter.xml(* \ "host").as[Host].parseFirstOpt,
		Splitter.xml(* \ "element").as[Element].parseFirstOpt,
		Splitter.xml(* \ "data-flows" \ "data-flow").as[DataFlow].parseToList,
		Splitter.xml(* \ "variants" \ "variant").as[HttpVariant].parseToList,
		Splitter.xml(* \ "description").as[Description].parseFirstOpt,
		Splitter.xml(* \ "tool-comments" \ "tool-comment").as[ToolComment].parseToList,
		Splitter.xml(* \ "additional-values" \ additionalValueIdentifying).as[AdditionalValues.BuilderInput].parseToList.map(AdditionalValues(_: _*)), // identityValues
		Splitter.xml(* \ "additional-values" \ additionalValueNonIdentifying).as[AdditionalValues.BuilderInput].parseToList.map(AdditionalValues(_: _*)), // additionalValues
		Splitter.xml(* \ "container").as[ContainerInfo].parseFirstOpt
	) mapN Result.apply
}
