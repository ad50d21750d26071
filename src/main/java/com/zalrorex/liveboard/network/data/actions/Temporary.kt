/*
 * Empty marker interface that adds no members, only a type that classes can implement.
 */
package com.zalrorex.liveboard.network.data.actions

interface Temporary
