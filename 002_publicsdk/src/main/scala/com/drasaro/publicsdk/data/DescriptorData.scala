/*
 * Names a descriptor by its tool and a path of segments, where the last segment is the code and
 * the ones before it form the category, together with hints. The builder trait returns new copies
 * that have extra segments or merged hints, so calls chain, as in d / "a" / "b".
 */
package com.drasaro.publicsdk.data

case class DescriptorData(
	tool: ToolName,
	categoryCodeSegments: List[String],
	descriptorHints: DescriptorHints
) extends DescriptorData.BuilderMethods {

	/**
	 * For segments List("a", "b", "c") this gives List("a", "b"); a single segment gives Nil, and
	 * an empty list throws IllegalArgumentException.
	 */
	def category: List[String] = {
		require(categoryCodeSegments.nonEmpty, "tool category/code segments must not be empty")
		categoryCodeSegments.init
	}

	def code: String = {
		require(categoryCodeSegments.nonEmpty, "tool category/code segments must not be empty")
		categoryCodeSegments.last
	}

	/**
	 * Hands the builder trait this instance, so its methods can copy it.
	 */
	protected def selfAsToolData = this
}

object DescriptorData {
	trait BuilderMethods {

		protected def selfAsToolData: DescriptorData

		def / (segment: String): DescriptorData = {
			val td = selfAsToolData
			td.copy(categoryCodeSegments = td.categoryCodeSegments :+ segment)
		}

		/**
		 * None returns the data unchanged; Some(s) behaves like / s.
		 */
		def /? (segment: Option[String]): DescriptorData = {
			val td = selfAsToolData
			segment.fold(td)(td / _)
		}

		def /+ (segments: Iterable[String]): DescriptorData = {
			val td = selfAsToolData
			td.copy(categoryCodeSegments = td.categoryCodeSegments ++ segments)
		}

		/**
		 * Merges into the existing hints with DescriptorHints' + rather than replacing them.
		 */
		def withHints(hints: DescriptorHints): DescriptorData = {
			val td = selfAsToolData
			td.copy(descriptorHints = td.descriptorHints + hints)
		}

		/**
		 * Packs the named arguments into a DescriptorHints and merges it like the overload above;
		 * arguments left out stay None or Nil.
		 */
		def withHints(
			hierarchy: Option[List[String]] = None,
			scopes: List[DescriptorScopeHint] = Nil,
			code: Option[String] = None,
			name: Option[String] = None,
			severity: Option[Severity] = None,
			cwe: Option[Int] = None,
			description: Option[Description] = None
		): DescriptorData =	withHints(DescriptorHints(
			hierarchy = hierarchy,
			scopes = scopes,
			code = code,
			name = name,
			severity = severity,
			cwe = cwe,
			description = description
		))
	}
}
