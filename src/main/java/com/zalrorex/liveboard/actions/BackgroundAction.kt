package com.zalrorex.liveboard.actions

/**
 * A marker interface defining background changing actions.
 */
interface BackgroundAction
