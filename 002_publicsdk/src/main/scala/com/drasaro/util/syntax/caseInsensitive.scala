package com.drasaro.util.syntax

/** The `ci"..."` string pattern: it matches a string that equals the literal, ignoring case.
  */
object caseInsensitive {

	implicit class CaseInsensitiveStringContext(val context: StringContext) extends AnyVal {
		def ci: CaseInsensitivePattern = new CaseInsensitivePattern(context.parts.mkString)
	}

	class CaseInsensitivePattern(expected: String) {
		def unapply(s: String): Boolean = s equalsIgnoreCase expected
	}
}
