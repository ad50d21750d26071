package com.zalrorex.liveboard.widget.redesign.toolbar
