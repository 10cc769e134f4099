/*
 * One numbered page, with its font name and its lines.
 */
package com.syneto.app.data.quran

data class Qcf4Page(
  val number: Int,
  val fontName: String,
  val lines: List<Qcf4Line>,
)
