/*
 * Immutable data holder pairing a tag and log text with an integer level, compared by value.
 */
package com.lannora.base.model

data class WebLogConfig(
    val tag: String,
    val log: String,
    val level: Int
)
