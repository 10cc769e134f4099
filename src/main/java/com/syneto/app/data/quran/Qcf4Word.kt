/*
 * One word of a page line: its glyph string in the QCF4 font, its plain text, the ayah it belongs
 * to, its kind ("word" or a marker) and the font that draws it.
 */
package com.syneto.app.data.quran

data class Qcf4Word(
  val glyph: String,
  val text: String,
  val ayahKey: String,
  val type: String,
  val font: String,
)
