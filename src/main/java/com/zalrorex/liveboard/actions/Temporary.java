package com.zalrorex.liveboard.actions;

/**
 * Objects of classes that implement this interface can be considered as temporary.
 */

public interface Temporary {
}
