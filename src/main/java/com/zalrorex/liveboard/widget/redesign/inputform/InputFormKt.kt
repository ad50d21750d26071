package com.zalrorex.liveboard.widget.redesign.inputform
