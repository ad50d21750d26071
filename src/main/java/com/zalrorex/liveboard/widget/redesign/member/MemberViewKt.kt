package com.zalrorex.liveboard.widget.redesign.member
