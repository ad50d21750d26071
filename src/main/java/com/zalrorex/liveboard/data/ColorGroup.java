/*
 * Names the two colour groups, background and marker, as a serializable enum.
 */
package com.zalrorex.liveboard.data;

import java.io.Serializable;

public enum ColorGroup implements Serializable {
    BACKGROUND,
    MARKER
}
