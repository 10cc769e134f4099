/*
 * One numbered line of a page, holding its words as a list.
 */
package com.syneto.app.data.quran

data class Qcf4Line(
  val number: Int,
  val words: List<Qcf4Word>,
)
