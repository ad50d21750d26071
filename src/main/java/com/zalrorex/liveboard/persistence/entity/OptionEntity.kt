/*
 * Plain holder, without Room annotations, for an option's id, text and correctness flag.
 */
package com.zalrorex.liveboard.persistence.entity

class OptionEntity(
  var id: String,
  var text: String,
  var isCorrect: Boolean?,
)
