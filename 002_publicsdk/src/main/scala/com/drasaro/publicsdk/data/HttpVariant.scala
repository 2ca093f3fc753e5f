/*
 * Bundles an optional captured request and response with additional values, each defaulting to
 * empty.
 */
package com.drasaro.publicsdk.data

case class HttpVariant(request: Option[CapturedHttpRequest]  = None,
					   response: Option[CapturedHttpResponse] = None,
					   additionalValues: AdditionalValues = AdditionalValues.empty
					  )
