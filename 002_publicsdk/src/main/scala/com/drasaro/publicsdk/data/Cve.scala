package com.drasaro.publicsdk.data

object Cve {

	/** Creates an `Cve` from a string of the form `"CVE-YYYY-XXXX..."` or `None` if it fails.
	 *
	 * @param rawCve raw cve form
	 * @return optional cve if successful; otherwise none
	 */
	def fromString(rawCve: String): Option[Cve] = {
		rawCve match {
			case CvePattern(sYear, sSequenceNumber) => {
				try {
					Some(Cve(sYear.toInt, sSequenceNumber.toInt))
				} catch {
					// A sequence number too long for an Int lands here and yields None instead of
					// throwing.
					case _: NumberFormatException => None
				}
			}
			case _ => None
		}
	}

	/**
	 * Pattern matching needs the whole string to match, so any surrounding text gives None. The
	 * prefix is case-insensitive.
	 */
	private val CvePattern = """[Cc][Vv][Ee]-(\d{4})-(\d{4,})""".r
}

/** Encapsulates information related to a standard Cve (common vulnerability and exposures).
 * 
 * @param year the year the Cve was published
 * @param sequenceNumber the sequence number of the Cve publication
 */
case class Cve(year: Int, sequenceNumber: Int) {
	/**
	 * Pads to four digits, e.g. Cve(2021, 42) prints "CVE-2021-0042".
	 */
	override def toString: String = "CVE-%s-%04d".format(year, sequenceNumber)
}
