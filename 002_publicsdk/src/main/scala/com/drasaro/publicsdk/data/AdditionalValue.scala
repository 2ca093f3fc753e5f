package com.drasaro.publicsdk.data

/** An additional value, and whether it counts towards a result's hash. */
case class AdditionalValue(value: String, includeInHash: Boolean = true)
