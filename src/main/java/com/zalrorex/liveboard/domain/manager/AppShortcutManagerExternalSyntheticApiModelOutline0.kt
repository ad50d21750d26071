/*
 * Declares an empty internal abstract class in the manager package.
 */
package com.zalrorex.liveboard.domain.manager

internal abstract class AppShortcutManagerExternalSyntheticApiModelOutline0
