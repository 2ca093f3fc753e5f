package com.drasaro.publicsdk.util

import java.util.regex.Pattern
import javax.xml.namespace.QName
import javax.xml.stream.events.XMLEvent
import com.drasaro.log.Loggable
import StAXHelpers._
import StAXHelpers.Extractors._
import scala.util.matching.Regex
import scala.language.implicitConversions

/** Helper methods for verifying that XML input fulfills a certain
  * contract (e.g. contains elements with specific names, attributes
  * or positions).
  */
object XmlVerificationHelpers extends Loggable {

	/** Creates an [[StartElementRequirement]] described by the given element name format.
	  * If the element name contains a : then both the prefix and the local name of the start element must match.
	  * If the element name is *, then it matches any start element.
      * Otherwise, the element name must match the local name of the start element.
	  * @param elementName An element name.
	  * @return A new StartElementRequirement instance.
	  */
	implicit def stringToStartElementRequirement(elementName: String): StartElementRequirement = {
	    // Implicit, so a plain string can be used where a StartElementRequirement is expected,
	    // e.g. "ns:item".withAttribs("id"). The name is the only constraint; the context accepts
	    // any position.
	    val contextMatcher = AnyEventContextMatcher
	    val nameMatchers = List(stringToNameMatcher(elementName))
	    val attributesMatchers = Nil
	    val childElementMatchers = Nil
	    new StartElementRequirement(contextMatcher, nameMatchers, attributesMatchers, childElementMatchers)
	}

	/** Returns an [[StartElementRequirement]] that will accept any start element.
	  * @return A new StartElementRequirement instance.
	  */
	implicit def isXmlRequirement: StartElementRequirement = {
		val contextMatcher = AnyEventContextMatcher
		// Accepts every name and position, so this requirement passes on the first start element,
		// normally the root. Being an implicit with no parameters, it is supplied wherever an
		// implicit StartElementRequirement is in scope.
		val nameMatchers = List(new NameMatcher { override def matchName(name: QName): Boolean = true })
		val attributesMatchers = Nil
		val childElementMatchers = Nil
		new StartElementRequirement(contextMatcher, nameMatchers, attributesMatchers, childElementMatchers)
	}

	/** Creates a NameMatcher instance based on the string value.
	  * @param s A string
	  * @return A new NameMatcher instance.
	  */
	def stringToNameMatcher(s: String): NameMatcher = s.split(':') match {
		// String.split drops trailing empty parts, so "a:" becomes SimpleNameMatcher("a"), while
		// ":b" becomes PrefixNameMatcher("", "b"). A name with more than one ':' matches no case
		// and throws a MatchError.
		case Array(prefix, suffix) => PrefixNameMatcher(prefix, suffix)
		case Array("*") => AnyNameMatcher
		case Array(name) => SimpleNameMatcher(name)
	}

	/** Helps with creating an XmlVerifier instance.
	  */
	object XmlVerifier {
		/** Creates a new XmlVerifier.
		  * @param reqs A list of requirements.
		  * @return A new XmlVerifier instance.
		  */
		def apply(reqs: Requirement*): XmlVerifier = new XmlVerifier(reqs)
	}

	/** Verifies whether the given input matches a list of requirements. NOTE: this verifier assumes that
	  * the input is a valid XML document.  If the document is not valid XML, then the verification result
	  * is not guaranteed to be meaningful.
	  * @param reqs A list of requirements
	  */
	class XmlVerifier(reqs: Seq[Requirement]) {
		/** Determines if the `input` fulfills all requirements.
	 	  * @param input Something that can be read as an input stream.
		  * @return True if all requirements were met, false otherwise.
		  */
		def verify[T : CanBeInputStream](input: T): Boolean = {

			// Verifiers carry mutable state, so each call makes fresh ones; that lets one
			// XmlVerifier be used for several inputs.
			val verifiers = reqs map (_.createVerifier)
			try {
				XMLEventSource(input) foreach { event =>
					// Both checks run before the event is handed out, so a verifier that fails on
					// this event stops parsing only at the next one. One failed verifier is enough
					// to abort, since the forall below can no longer be true.
					val runningVerifiers = verifiers filter (_.isRunning)
					val abort = verifiers exists (_.isFailed)
					// With no requirements, nothing is running, parsing stops at the first event,
					// and the forall below returns true.
					if (runningVerifiers.nonEmpty && !abort) {
						runningVerifiers foreach (_.addEvent(event))
						ContinueParsing
					}
					else {
						logger.trace(s"stopping parsing; failed=${verifiers.filter(_.isFailed).mkString}")
						StopParsing
					}
				}

				// if all verifiers passed, then the stream passed verification
				verifiers forall (_.isPassed)
			}
			catch {
				// Parse errors, an invalid pattern in withAttributeValuesLike, and an end element
				// with no open element all end here as false. A verifier still running when the
				// stream ends also yields false.
				case ex: Exception =>
					logger.debug("exception thrown during XML verification", ex)
					false
			}
		}
	}

	sealed trait VerifierState
	object VerifierState {
		/** The verifier is still running (not passed and hasn't failed). */
		case object Running extends VerifierState
		/** The verifier has passed. */
		case object Passed extends VerifierState
		/** The verifier has failed. */
		case object Failed extends VerifierState
	}

	trait Verifier {
		protected def state: VerifierState
		def addEvent(event: XMLEvent): Unit

		def isRunning: Boolean = state == VerifierState.Running
		def isPassed: Boolean = state == VerifierState.Passed
		def isFailed: Boolean = state == VerifierState.Failed
	}

	/**
	 * Only a side that is still running gets the event, so a side that has passed or failed keeps
	 * its state.
	 */
	class OrVerifier(left: Verifier, right: Verifier) extends Verifier {
		override def addEvent(event: XMLEvent): Unit = {
			if (left.isRunning) { left.addEvent(event) }
			if (right.isRunning) { right.addEvent(event) }
		}
		/**
		 * Passed wins over everything else. Failed results only once neither side passed and
		 * neither is running; e.g. left Failed and right Running gives Running.
		 */
		protected def state: VerifierState = (left, right) match {
			case (l, r) if l.isPassed || r.isPassed => VerifierState.Passed
			case (l, r) if l.isRunning || r.isRunning => VerifierState.Running
			case _ => VerifierState.Failed
		}
	}

	/** A requirement for XML verification. Requirements can be combined using the `or` method.
	  */
	trait Requirement {
		def createVerifier: Verifier

		/**
		 * Inside an or, one failed side does not abort parsing while the other side still runs.
		 */
		def or(that: Requirement): Requirement = new OrRequirement(this, that)
	}

	class OrRequirement(left: Requirement, right: Requirement) extends Requirement {
		override def toString(): String = s"($left or $right)"
		override def createVerifier: OrVerifier = new OrVerifier(left.createVerifier, right.createVerifier)
	}

	sealed trait ContextMatch
	object ContextMatch {
		/** The context matches the requirement. */
		case object Success extends ContextMatch
		/** The context hasn't matched, but it may match in another context. */
		case object TryAgainLater extends ContextMatch
		/** The context has no chance of ever matching the requirement. */
		case object GiveUp extends ContextMatch
	}

	/** Matches an event context (e.g. position of an event in an event stream).
	  */
	trait EventContextMatcher {
		/** Matches a stack of parent tags to determine if the current context is a match.
		  * @param tagStack A stack of parent tags (most nested tag is the head).
		  * @return A ContextMatch instance.
		  */
		def matchContext(tagStack: List[QName]): ContextMatch
		/**
		 * Chaining builds nested pairs, so every matcher in the chain must succeed.
		 */
		def and(that: EventContextMatcher): EventContextMatcher = TwoEventContextMatchers(this, that)
	}

	/** A context matcher that matches when ''both'' child context matchers are successful.
	  * @param left A context matcher
	  * @param right A context matcher
	  */
	case class TwoEventContextMatchers(left: EventContextMatcher, right: EventContextMatcher) extends EventContextMatcher {
		/**
		 * GiveUp from either side wins even if the other side succeeded. Success needs both sides;
		 * anything else is TryAgainLater.
		 */
		override def matchContext(tagStack: List[QName]): ContextMatch = {
			(left.matchContext(tagStack), right.matchContext(tagStack)) match {
				case (ContextMatch.GiveUp, _) | (_, ContextMatch.GiveUp) =>
					ContextMatch.GiveUp
				case (ContextMatch.Success, ContextMatch.Success) =>
					ContextMatch.Success
				case _ =>
					ContextMatch.TryAgainLater
			}
		}
	}

	/** A singleton context matcher that always succeeds.
	  */
	object AnyEventContextMatcher extends EventContextMatcher {
		def matchContext(tagStack: List[QName]): ContextMatch.Success.type = ContextMatch.Success
	}

	/** A context matcher that only matches if there is no parent tag.
	  */
	object TopLevelContextMatcher extends EventContextMatcher {
		/**
		 * Only an element with no open ancestors sees Nil, normally the root. If the root does not
		 * match, the next start element gets GiveUp and the verifier fails.
		 */
		def matchContext(tagStack: List[QName]): ContextMatch = tagStack match {
			case Nil => ContextMatch.Success
			case _ => ContextMatch.GiveUp
		}
	}

	/** A context matcher that only matches if one of the parent tags matches a name matcher.
	  * @param nameMatcher A name matcher
	  */
	class InsideElementContextMatcher(nameMatcher: NameMatcher) extends EventContextMatcher {
		/**
		 * Never gives up, so a requirement using only this context keeps running until it matches
		 * or the stream ends.
		 */
		override def matchContext(tagStack: List[QName]): ContextMatch = {
			val isMatch = tagStack.exists(nameMatcher.matchName)
			if (isMatch) ContextMatch.Success else ContextMatch.TryAgainLater
		}
	}

	/** Matches an element name.
	  */
	trait NameMatcher {
		/** Determines if `name` fulfills the name requirement.
		  * @param name A qualified name (has a prefix, local name, and namespace)
		  * @return True if the matcher accepts `name`, false otherwise.
		  */
		def matchName(name: QName): Boolean
	}

	/** A singleton name matcher that always succeeds.
	  */
	object AnyNameMatcher extends NameMatcher {
		override def matchName(name: QName): Boolean = true
	}

	/** A name matcher that matches a fully-qualified name (the prefix must match too).
	  * @param prefix The prefix of the fully-qualified name.
	  * @param name The local-name portion of the fully-qualified name.
	  */
	case class PrefixNameMatcher(prefix: String, name: String) extends NameMatcher {
		/**
		 * The parameter shadows the field, so the field must be read as this.name.
		 */
		override def matchName(name: QName): Boolean = name match {
			case PrefixName(p, n) => p == prefix && n == this.name
			case _ => false
		}
	}

	/** A name matcher that matches the local name. The prefix is ignored.
	  * @param name A name.
	  */
	case class SimpleNameMatcher(name: String) extends NameMatcher {
		override def matchName(qname: QName): Boolean = qname match {
			case Name(value) => name == value
			case _ => false
		}
	}

	/** Matches attributes for an element.
	  */
	trait AttributesMatcher {
		/** Determines if `attributes` fulfills the attributes requirements.
		  * @param attributes A map of qualified names to their values.
		  * @return True if `attributes` fulfills the attributes requirements, false otherwise.
		  */
		def matchAttributes(attributes: Attributes): Boolean
	}

	/** An attributes matcher that matches the names of the attributes against a list of name matchers. The attributes
	  * match if ''all'' name matchers match at least one attribute's name. An attribute may be associated with
	  * more than one name matcher.
	  * @param keys A list of name matchers.
	  */
	case class HasAttributesMatcher(keys: List[NameMatcher]) extends AttributesMatcher {
		override def matchAttributes(attributes: Attributes): Boolean = {
			// An empty key list matches anything. One attribute may satisfy several keys: "*" and
			// "id" are both met by a single id attribute.
			keys.forall(key => attributes.iterator.exists {
				case (a, _) => key.matchName(a)
			})
		}
	}

	/** An attributes matcher that matches empty attributes collections or attributes collections that contain
	  * none of the `key` name matchers.
	  * @param keys A list of name matchers.
	  */
	case class DisallowAttributesMatcher(keys: List[NameMatcher]) extends AttributesMatcher {
		override def matchAttributes(attributes: Attributes): Boolean = {
			// An empty key list matches anything, and the key "*" rejects an element with any
			// attribute at all.
			keys.forall(key => !attributes.iterator.exists {
				case (a, _) => key.matchName(a)
			})
		}
	}

	/** An attributes matcher that matches the value of an attribute. The name for the attribute must match exactly.
	  * @param name The attribute's name.
	  * @param value A value.
	  */
	case class HasAttributeWithValueMatcher(name: String, value: String) extends AttributesMatcher {
		override def matchAttributes(attributes: Attributes): Boolean = {
			attributes.get(name).contains(value)
		}
	}

	/** An attributes matcher that matches the ''fuzzy'' value of an attribute. The name for the attribute must match exactly.
	  *
	  * @note If `fuzzyValue` is an invalid pattern, then creating this matcher throws a `java.util.regex.PatternSyntaxException`.
	  *
	  * @param name The attribute's name.
	  * @param fuzzyValue A regular expression.
	  */
	case class HasAttributeWithFuzzyValueMatcher(name: String, fuzzyValue: String) extends AttributesMatcher {
		/**
		 * Compiled once at construction, and matches() needs the whole value: pattern "a" does not
		 * match value "ab".
		 */
		val pattern: Pattern = Pattern.compile(fuzzyValue)

		override def matchAttributes(attributes: Attributes): Boolean = {
			attributes.get(name).exists(attrValue => {
				pattern.matcher(attrValue).matches()
			})
		}
	}

	/** Matches the children of an element.
	  */
	trait ChildElementMatcher {
		/** Determines if `children` fulfills the requirements.
		  * @param children A list of children for an element (most nested tag is the head).
		  * @return True if the `children` fulfill the requirements, false otherwise.
		  */
		def matchChildren(children: List[QName]): Boolean
	}

	/** A singleton child element matcher that always succeeds if there are no children.
	  */
	object NoChildrenMatcher extends ChildElementMatcher {
		override def matchChildren(children: List[QName]): Boolean = children.isEmpty
	}

	/** A requirement that a start element fulfilling all of the given matchers occurs.
	  */
	class StartElementRequirement(
		contextMatcher: EventContextMatcher,
		nameMatchers: List[NameMatcher],
		attributesMatchers: List[AttributesMatcher],
		childElementMatchers: List[ChildElementMatcher]) extends Requirement {

		/**
		 * Each call returns a verifier with its own state, which is why verify can run one
		 * requirement several times.
		 */
		override def createVerifier: StartElementVerifier = {
			new StartElementVerifier(contextMatcher, nameMatchers, attributesMatchers, childElementMatchers)
		}

		/** Adds an event context matcher to the requirement.
		  * @param cm An event context matcher
		  * @return A new requirement that matches both the historical requirements and the new event context matcher.
		  */
		def withContextMatcher(cm: EventContextMatcher): StartElementRequirement = new StartElementRequirement(
            contextMatcher = contextMatcher.and(cm),
            nameMatchers,
			attributesMatchers,
			childElementMatchers)

		/** Adds a name matcher to the requirement.
		  * @param nm A name matcher
		  * @return A new requirement that matches both the historical requirements and the new name matcher.
		  */
		def withNameMatcher(nm: NameMatcher): StartElementRequirement = new StartElementRequirement(
			contextMatcher,
			nameMatchers = nm :: nameMatchers,
			attributesMatchers,
			childElementMatchers)

		/** Adds an attributes matcher to the requirement.
		  * @param am An attributes matcher
		  * @return A new requirement that matches both the historical requirements and the new attributes matcher.
		  */
		def withAttributesMatcher(am: AttributesMatcher): StartElementRequirement = new StartElementRequirement(
			contextMatcher,
			nameMatchers,
			attributesMatchers = am :: attributesMatchers,
			childElementMatchers)

		/** Adds a child element matcher to the requirement.
		  * @param cm A child element matcher
		  * @return A new requirement that matches both the historical requirements and the new child element matcher.
		  */
		def withChildMatcher(cm: ChildElementMatcher): StartElementRequirement = new StartElementRequirement(
			contextMatcher,
			nameMatchers,
			attributesMatchers,
			childElementMatchers = cm :: childElementMatchers)

		/** Adds an attributes matcher function to the requirement. NOTE: The verifier may call `check` multiple times
		  * with different Attributes instances.
		  * @param check A function that determines if Attributes fulfills a requirement
		  * @return A new requirement that matches both the historical requirements and the new attributes check.
		  */
		def withAttributesLike(check: Attributes => Boolean): StartElementRequirement = {
			val am = new AttributesMatcher {
				override def matchAttributes(attributes: Attributes): Boolean = {
					check(attributes)
				}
			}
			withAttributesMatcher(am)
		}

		/** Requires that the start element have attributes that match the provided set of
		  * regular expressions.  In other words: given the input {{{("attr-name", "regex")}}},
		  * the start element must have an attribute *attr-name* such that its value matches
		  * the regular expression *regex*.
		  * @param checks Pairs of attribute names to regular expressions.
		  * @return A new requirement that matches both the historical requirements and the provided attribute checks.
		  */
		def withAttributesLike(checks: (String, Regex)*): StartElementRequirement = {
			val am = new AttributesMatcher {
				override def matchAttributes(attributes: Attributes): Boolean = {
					checks.forall {
						case (attrName, regex) =>
							attributes.get(attrName).exists { value =>
								regex.pattern.matcher(value).matches()
							}
					}
				}
			}
			withAttributesMatcher(am)
		}

		/** Requires that the start element have attributes that have the given name/value pairs.
		  * In other words: given the input {{{("attr-name", "value")}}}, the start element must
		  * have an attribute *attr-name* such that its value is equal to *value*.
		  * @param checks Pairs of attribute names to values.
		  * @return A new requirement that matches both the historical requirements and the provided name/value checks.
		  */
		def withAttributeValues(checks: (String, String)*): StartElementRequirement = {
			val am = new AttributesMatcher {
				override def matchAttributes(attributes: Attributes): Boolean = {
					checks.forall {
						case (name, expectedValue) =>
							// A missing attribute fails the check.
							attributes.get(name).exists { value => value == expectedValue }
					}
				}
			}
			withAttributesMatcher(am)
		}

		/** Requires that the start element have attributes that match the given name/value pairs.
		  * In other words: given the input {{{("attr-name", "fuzzy value")}}}, the start element must
		  * have an attribute *attr-name* such that its value *matches* *fuzzy value*.
		  * @param checks Pairs of attribute names to fuzzy values.
		  * @return A new requirement that matches both the historical requirements and the provided name/value checks.
		  */
		def withAttributeValuesLike(checks: (String, String)*): StartElementRequirement = {
			val am = new AttributesMatcher {
				override def matchAttributes(attributes: Attributes): Boolean = {
					checks.forall {
						case (name, fuzzyValue) =>
							// String.matches compiles the pattern on every call and needs the
							// whole value to match. An invalid pattern throws during verify, which
							// then returns false.
							attributes.get(name).exists { value => value matches fuzzyValue }
					}
				}
			}
			withAttributesMatcher(am)
		}

		/** Requires that the start element have attributes of the given names.
		  * In other words: given the input {{{("attr-name1", "attr-name2")}}}, the start element must
		  * have an attribute *attr-name1* and another *attr-name2*.
		  * @param attributeNames One or more attribute names.
		  * @return A new requirement that matches both the historical requirements and the provided attribute name list.
		  */
		def withAttribs(attributeNames: String*): StartElementRequirement = {
			// Names go through stringToNameMatcher, so "*" requires at least one attribute and
			// "p:n" also compares the prefix.
			withAttributesMatcher(HasAttributesMatcher(attributeNames.toList map stringToNameMatcher))
		}

		/** Requires that the start element does not have an attribute that match the given set of
		  * regular expressions.  In other words: given the input {{{("attr-name", "regex")}}},
		  * the start element may either not have attribute *attr-name*, or if it does have that attribute,
		  * then its value must *NOT* match the regular expression *regex*.
		  * @param checks Pairs of attribute names to regular expressions.
		  * @return A new requirement that matches both the historical requirements and the provided attribute checks.
		  */
		def withoutAttributesLike(checks: (String, Regex)*): StartElementRequirement = {
			val am = new AttributesMatcher {
				override def matchAttributes(attributes: Attributes): Boolean = {
					checks.forall {
						case (attrName, regex) =>
							// A missing attribute passes; only a present value that matches the
							// regex fails.
							attributes.get(attrName).fold(true) { value =>
								!regex.pattern.matcher(value).matches
							}
					}
				}
			}
			withAttributesMatcher(am)
		}

		/** Requires that the start element must not have attributes that match the given set of
		  * name/value pairs.  In other words: given the input {{{("attr-name", "value")}}},
		  * the start element may either not have attribute *attr-name*, or if it does have that attribute,
		  * then its value must *NOT* be equal to *value*.
		  * @param checks Pairs of attribute names to values.
		  * @return A new requirement that matches both the historical requirements and the provided name/value checks.
		  */
		def withoutAttributeValues(checks: (String, String)*): StartElementRequirement = {
			val am = new AttributesMatcher {
				override def matchAttributes(attributes: Attributes): Boolean = {
					checks.forall {
						case (name, invalidValue) =>
							attributes.get(name).fold(true) { value => value != invalidValue }
					}
				}
			}
			withAttributesMatcher(am)
		}

		/** Requires that the start element must not have attributes that match the given set of
		  * name/value pairs.  In other words: given the input {{{("attr-name", "fuzzy value")}}},
		  * the start element may either not have attribute *attr-name*, or if it does have that attribute,
		  * then its value must *NOT* match the fuzzy value *fuzzy value*.
		  * @param checks Pairs of attribute names to fuzzy values.
		  * @return A new requirement that matches both the historical requirements and the provided name/value checks.
		  */
		def withoutAttributeValuesLike(checks: (String, String)*): StartElementRequirement = {
			val am = new AttributesMatcher {
				override def matchAttributes(attributes: Attributes): Boolean = {
					checks.forall {
						case (name, fuzzyValue) =>
							// A missing attribute passes. As with withAttributeValuesLike, an
							// invalid pattern throws during verify.
							attributes.get(name).fold(true) { value => !value.matches(fuzzyValue) }
					}
				}
			}
			withAttributesMatcher(am)
		}

		/** Requires that the start element must ''NOT'' have attributes of the given names.
		  * In other words: given the input {{{("attr-name1", "attr-name2")}}}, the start element may have
		  * any number of attributes, but none of them may be named {{{("attr-name1", "attr-name2")}}}.
		  * @param attributeNames One or more attribute names.
		  * @return A new requirement that matches both the historical requirements and the provided attribute name list.
		  */
		def withoutAttribs(attributeNames: String*): StartElementRequirement = {
			// Because names go through stringToNameMatcher, withoutAttribs("*") requires an
			// element with no attributes at all.
			withAttributesMatcher(DisallowAttributesMatcher(attributeNames.toList map stringToNameMatcher))
		}

		/** Requires that the start element must happen at the top-level (not nested inside another element).
		  * @return A new requirement that matches both the historical requirements and the top-level restriction.
		  */
		def atTopLevel: StartElementRequirement = withContextMatcher(TopLevelContextMatcher)

		/** Requires that the start element must be a descendent of an element named `elementName`.
		  * @param elementName The name of an element.
		  * @return A new requirement that matches both the historical requirements and the descendent restriction.
		  */
		def insideElement(elementName: String): StartElementRequirement = {
			val nm = stringToNameMatcher(elementName)
			withContextMatcher(new InsideElementContextMatcher(nm))
		}

		/** Requires that the start element have no child elements.
		  * @return A new requirement that matches both the historical requirements and the no-child restriction.
		  */
		def isEmpty: StartElementRequirement = withChildMatcher(NoChildrenMatcher)
	}

	class StartElementVerifier(
		contextMatcher: EventContextMatcher,
		nameMatchers: List[NameMatcher],
		attributesMatchers: List[AttributesMatcher],
		childElementMatchers: List[ChildElementMatcher]) extends Verifier {

		/**
		 * Stays Running unless the context gives up or a match passes.
		 */
		protected var state: VerifierState = VerifierState.Running
		/**
		 * Open ancestors of the current position, innermost first.
		 */
		protected var tagStack: List[QName] = Nil
		/**
		 * Names of start elements seen while some match is pending, newest first.
		 */
		protected var childTagStack: List[QName] = Nil
		/**
		 * One entry per pending match, innermost first: the childTagStack length and the tagStack
		 * length at the moment of the match.
		 */
		protected var matchStack: List[(Int, Int)] = Nil

		override def addEvent(event: XMLEvent): Unit = event match {
			case StartElement(name, attribs) =>

				// Names are collected only while a match is pending. A nested candidate is pushed
				// here before its own entry is recorded, so its recorded length includes itself.
				if (matchStack.nonEmpty) {
					childTagStack = name :: childTagStack
				}

				// The context is judged against ancestors only, because this element is pushed
				// after matching; the root therefore sees Nil.
				contextMatcher.matchContext(tagStack) match {
					// Name and attributes are not examined for this element.
					case ContextMatch.TryAgainLater => // do nothing - this context may match a future event
					case ContextMatch.GiveUp =>
						// this requirement will never match
						state = VerifierState.Failed

					case ContextMatch.Success =>
						// Every name and attribute matcher must accept, so list order does not
						// matter. Empty lists accept.
						val nameMatches = nameMatchers.forall(_.matchName(name))
						val attribsMatch = attributesMatchers.forall(_.matchAttributes(attribs))

						if (nameMatches && attribsMatch) {
							// With no child matchers, the verifier passes right at the start
							// element.
							if (childElementMatchers.isEmpty) {
								state = VerifierState.Passed
							} else {
								// remember the depths at the match so its children can be checked at its end element
								matchStack = (childTagStack.length, tagStack.length) :: matchStack
							}
						}
				}
				tagStack = name :: tagStack

			case EndElement(_) =>

				// An end element with no open element makes tail throw; verify turns that into
				// false.
				tagStack = tagStack.tail

				// Only the innermost pending match is examined at each end element.
				for ((childDepth, matchDepth) <- matchStack.headOption) {
					// Names are prepended, so dropping the oldest childDepth entries leaves those
					// added since the match. E.g. childDepth 2 and [c, b, x, y] give [c, b].
					val childElements = childTagStack.dropRight(childDepth)
					if (childElementMatchers.forall(_.matchChildren(childElements))) {
						state = VerifierState.Passed
					}
					// After the pop, the tagStack length equals the recorded one exactly when the
					// element being closed is the one that matched.
					if (matchDepth == tagStack.length) {
						matchStack = matchStack.tail
					}
				}
			// Characters, comments and other events do not affect the verifier.
			case _ => /* ignore */
		}
	}
}
