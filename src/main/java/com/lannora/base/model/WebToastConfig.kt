/*
 * Immutable data holder for a content string and an integer duration, compared by value.
 */
package com.lannora.base.model

data class WebToastConfig(
    val content: String,
    val duration: Int
)
