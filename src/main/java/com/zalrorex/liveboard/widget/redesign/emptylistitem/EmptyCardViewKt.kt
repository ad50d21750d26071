package com.zalrorex.liveboard.widget.redesign.emptylistitem
