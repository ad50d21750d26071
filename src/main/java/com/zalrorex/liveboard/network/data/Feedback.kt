/*
 * Carries a feedback rating with optional text, which may be null.
 */
package com.zalrorex.liveboard.network.data

class Feedback(val rating: Int, val text: String?)
