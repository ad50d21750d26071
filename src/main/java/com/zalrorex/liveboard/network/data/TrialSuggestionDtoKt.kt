/*
 * Copies the decoded trial suggestion into a TrialSuggestion, passing each field's value straight
 * to the matching constructor parameter, including nulls.
 */
@file:JvmName("TrialSuggestionDtoKt")

package com.zalrorex.liveboard.network.data

fun TrialSuggestionDto.toTrialSuggestion(): TrialSuggestion = TrialSuggestion(
    skipButtonText      = skipButtonText,
    name                = this.name,
    show                = show,
    title               = title,
    features            = features,
    googleProductId     = googleProductId,
    upgradeButtonText   = upgradeButtonText,
    subtitle            = subtitle
)
