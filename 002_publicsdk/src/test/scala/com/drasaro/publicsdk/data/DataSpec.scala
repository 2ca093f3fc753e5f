/*
 * Checks the data model: the descriptor path DSL and hint merging, additional values, and hosts
 * with tracking schemes. It also covers location ranges and locations, CVE parsing and printing,
 * severity order, the keyword and name mappings of the enumerations, the data flow builder, and
 * source entities.
 */
package com.drasaro.publicsdk.data

import org.scalatest.funsuite.AnyFunSuite

class DataSpec extends AnyFunSuite {

	private val tool = ToolName("Scanner")

	test("descriptor data is built with the segment DSL, and its last segment is the code") {
		// / adds one segment, /? adds only a Some, so None is skipped, and /+ adds a list. The
		// segments are web, xss, reflected and XSS-1: the last is the code and the rest form the
		// category.
		val dd = tool / "web" /? None /? Some("xss") /+ List("reflected", "XSS-1")
		assert(dd.categoryCodeSegments === List("web", "xss", "reflected", "XSS-1"))
		assert(dd.category === List("web", "xss", "reflected"))
		assert(dd.code === "XSS-1")
		// With no segments there is no code, so asking for it throws IllegalArgumentException.
		assertThrows[IllegalArgumentException](DescriptorData(tool, Nil, DescriptorHints.empty).code)
	}

	test("merged hints take the other's values where it has them") {
		// The second call merges in its hints: name "new" replaces "old", cwe 79 stays because the
		// second call gives none, and severity is added.
		val dd = (tool / "A1")
			.withHints(name = Some("old"), cwe = Some(79), scopes = List(DescriptorScopeHint.Tool))
			.withHints(name = Some("new"), severity = Some(Severity.High))
		assert(dd.descriptorHints === DescriptorHints(name = Some("new"), cwe = Some(79), severity = Some(Severity.High), scopes = List(DescriptorScopeHint.Tool)))
		// A non-empty scope list replaces the old scopes rather than appending to them.
		val rescoped = dd.withHints(scopes = List(DescriptorScopeHint.RuleSet))
		assert(rescoped.descriptorHints.scopes === List(DescriptorScopeHint.RuleSet))
	}

	test("additional values: ->> gives an entry (none for None), ++ lets the right side win") {
		val key = AdditionalValueKey("Build")
		// ->> None gives no entry, so Device is absent; the keys come out as Application then
		// Build.
		val left = AdditionalValues(key ->> "1", AdditionalValueKey.Application ->> "app", AdditionalValueKey.Device ->> None)
		val right: AdditionalValues = key ->> Some("2")
		assert(left.entries.keys.toList === List(AdditionalValueKey.Application, key))
		// On ++ the right side wins for Build, giving "2". Values built with ->> have
		// includeInHash true.
		assert((left ++ right).entries === Map(AdditionalValueKey.Application -> AdditionalValue("app"), key -> AdditionalValue("2")))
		// The cpe.Identifier key equals a key built from the name "CPE".
		assert(AdditionalValueKey("CPE") === AdditionalValueKey.cpe.Identifier)
	}

	test("a host collects values per field, and takes a tracking scheme") {
		val custom = HostField.Custom(tool, "asset-id", "Asset ID", isIdentifying = true)
		// The duplicate IP collapses into one, and + adds to that field's set of values.
		val built = Host(HostField.IpAddress -> "10.0.0.1", HostField.IpAddress -> "10.0.0.1", HostField.Port -> "443")
		val host = built + (HostField.IpAddress -> "10.0.0.2") + (custom -> "A-7")
		assert(host.values === Map(HostField.IpAddress -> Set("10.0.0.1", "10.0.0.2"), HostField.Port -> Set("443"), custom -> Set("A-7")))
		// Adding a tracking scheme leaves the host's values untouched.
		val tracked = host.withCustomTrackingScheme(tool, "by-asset", "By asset", Set(custom, HostField.Hostname))
		assert(tracked.customTrackingScheme === Some(Host.TrackingScheme(tool, "by-asset", "By asset", Set(custom, HostField.Hostname))))
		assert(tracked.values === host.values)
	}

	test("LocationRange.apply gives indeterminate, point or ordered range") {
		// A zero start or end gives Indeterminate, one argument gives a point, and (9, 4) is
		// reordered to 4-9.
		assert(LocationRange(0, 7) === LocationRange.Indeterminate)
		assert(LocationRange(7, 0) === LocationRange.Indeterminate)
		assert(LocationRange(5, 5).isPoint)
		assert(LocationRange(5) === LocationRange(5, 5))
		assert(LocationRange(9, 4).toStartEnd === Some((4, 9)))
		assert(LocationRange(9, Some(4)).toString === "4-9")
		assert(LocationRange.Indeterminate.toStartEnd === None)
	}

	test("a location for a URL drops line and column, and normalizing keeps the rest") {
		// A URL location drops its line, so it equals Location.Url with no range.
		val url = Location(PathType.Url, "http://x/a", Some(LocationRange(3)))
		assert(url === Location.Url("http://x/a") && url.line === None)
		// Normalizing a logical location keeps its path and line.
		val normalized = Location(PathType.Logical, "com.x.A", Some(LocationRange(3))).asNormalized
		assert(normalized.isNormalized && normalized.path === "com.x.A" && normalized.line === Some(LocationRange(3)))
	}

	test("CVEs parse from their form, ignoring case, and print padded") {
		// The prefix ignores case, but the whole string must be a CVE. "123" has too few digits,
		// and an over-large number gives None. Printing pads the number to four digits, so 42
		// becomes 0042.
		assert(Cve.fromString("cve-2021-44228") === Some(Cve(2021, 44228)))
		assert(Cve.fromString("CVE-2021-123") === None)
		assert(Cve.fromString("see CVE-2021-44228") === None)
		assert(Cve.fromString("CVE-2021-99999999999") === None)
		assert(Cve(2021, 42).toString === "CVE-2021-0042")
	}

	test("severities order Unspecified lowest to Critical highest and read their formal names") {
		import Severity._
		// Sorting follows severity, from Unspecified lowest to Critical highest.
		assert(List[Severity](Info, Critical, Unspecified, Medium, High, Low).sorted === List(Unspecified, Info, Low, Medium, High, Critical))
		// Each formal name reads back in upper case, so fromFormalName ignores case.
		assert(List(Critical, High, Medium, Low, Info, Unspecified).forall(s => fromFormalName(toFormalName(s).toUpperCase).contains(s)))
		assert(fromFormalName("severe") === None)
	}

	test("keyword mappings round-trip and reject unknown words") {
		assert(List(PathType.File, PathType.Url, PathType.Logical).forall(p => PathType.AsKeyword.prj(PathType.AsKeyword.inj(p)).contains(p)))
		// PathType keywords read regardless of case, yet "FQDN" is not read as a native host field
		// keyword.
		assert(PathType.AsKeyword.prj("FILE") === Some(PathType.File))
		assert(PathType.AsKeyword.prj("folder") === None)

		val natives = List(HostField.Hostname, HostField.Fqdn, HostField.IpAddress, HostField.MacAddress, HostField.NetBiosName, HostField.OperatingSystem, HostField.Port, HostField.Environment)
		assert(natives.forall(n => HostField.Native.AsKeyword.prj(HostField.Native.AsKeyword.inj(n)).contains(n)))
		assert(natives.forall(n => HostField.Native.AsFriendlyName.prj(HostField.Native.AsFriendlyName.inj(n)).contains(n)))
		assert(HostField.Native.AsKeyword.prj("FQDN") === None)

		import TriageStatus._
		val statuses = List(TriageNew, TriageEscalated, TriageIgnored, TriageFalsePositive, TriageFixed, TriageUnresolved, TriageGone, TriageMitigated, TriageReopened)
		assert(statuses.forall(s => AsIdString.prj(AsIdString.inj(s)).contains(s)))
		// "New" is not the id string of any triage status.
		assert(AsIdString.prj("New") === None)

		assert(ElementType.AsTypeName.prj("cookie") === Some(ElementType.Cookie))
		// "cookie" is the built-in Cookie type, while "Cookie" differs in case and becomes a
		// Custom type that maps back to its own name.
		assert(ElementType.AsTypeName.prj("Cookie") === Some(ElementType.Custom("Cookie")))
		assert(ElementType.AsTypeName.inj(ElementType.Custom("grpc-field")) === "grpc-field")

		val formats = List(Description.Format.PlainText, Description.Format.Markdown, Description.Format.Html)
		assert(formats.forall(f => Description.Format.fromKeyword(Description.Format.toKeyword(f)).contains(f)))
		// "MD" also reads as Markdown.
		assert(Description.Format.fromKeyword("MD") === Some(Description.Format.Markdown))
		assert(Description.Format.fromKeyword("rtf") === None)

		assert(DetectionMethod.all.forall(m => DetectionMethod.fromName(m.name).contains(m)))
		assert(DetectionMethod.fromName("static analysis") === None)

		assert(List(MatchType.Exact, MatchType.Partial).forall(m => MatchType.AsKeyword.prj(MatchType.AsKeyword.inj(m)).contains(m)))
	}

	test("the data flow builder keeps its nodes in order") {
		val first = DataFlow.Node(Location.File("a.c", Some(LocationRange(1))), Some("source"), Nil)
		val second = DataFlow.Node(Location.File("b.c"), None, List(DataFlow(List(first))))
		// += keeps nodes in insertion order; a builder with no nodes gives DataFlow(Nil).
		val b = DataFlow.newBuilder
		b += first
		b += second
		assert(b.result() === DataFlow(List(first, second)))
		assert(DataFlow.newBuilder.result() === DataFlow(Nil))
	}

	test("a source entity becomes a file location over its lines") {
		val entity = SourceAnalysis.SourceEntity("com.x.A.run", "src/A.java", LocationRange(10, 20), List("int"))
		// The entity's file and line range become a File location; its name and the "int" list are
		// not carried over.
		assert(entity.toLocation === Location.File("src/A.java", Some(LocationRange(10, 20))))
	}
}
