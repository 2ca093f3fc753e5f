/*
 * Holds one immutable result record, with required tool data and detection method and optional
 * severity, location, host, data-flow and other details.
 */
package com.drasaro.publicsdk.data

/**
 * Only the first two fields must be given; the rest default to None, Nil, AdditionalValues.empty
 * or InputContextRelation.identity, so callers can name just the fields they have and add more
 * later with copy.
 */
case class Result(toolData: DescriptorData,
												detectionMethod: DetectionMethod,
												source: InputContextRelation = InputContextRelation.identity,
												severity: Option[Severity] = None,
												cwe: Option[Int] = None,
												cves: List[Cve] = Nil,
												triageStatus: Option[TriageStatus] = None,
												location: Option[Location] = None,
												host: Option[Host] = None,
												element: Option[Element] = None,
												dataFlow: List[DataFlow] = Nil,
												variants: List[HttpVariant] = Nil,
												description: Option[Description] = None,
												toolComments: List[ToolComment] = Nil,
												identityValues: AdditionalValues = AdditionalValues.empty,
												additionalValues: AdditionalValues = AdditionalValues.empty,
												container: Option[ContainerInfo] = None)
