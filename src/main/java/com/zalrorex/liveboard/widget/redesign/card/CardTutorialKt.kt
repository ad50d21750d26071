package com.zalrorex.liveboard.widget.redesign.card
