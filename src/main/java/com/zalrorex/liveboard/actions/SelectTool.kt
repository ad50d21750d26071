/*
 * Stateless select tool singleton, shown with the cursor icon.
 */
package com.zalrorex.liveboard.actions

import com.zalrorex.liveboard.R

object SelectTool : Tool(R.drawable.ic_cursor)
