package com.zalrorex.liveboard.widget.redesign.notification
