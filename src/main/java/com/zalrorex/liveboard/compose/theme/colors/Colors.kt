/*
 * Defines the app's fixed color constants as top-level Compose Color values, grouped by hue in
 * runs that step a number in the name. Each value is a 32-bit ARGB literal whose leading FF byte
 * makes every color here fully opaque, so none of them carries transparency. They are plain
 * immutable vals with no logic.
 */
package com.zalrorex.liveboard.compose.theme.colors

import androidx.compose.ui.graphics.Color

val Green100 = Color(0xFFE7EEEC)
val Green200 = Color(0xFFD4E1DB)
val Green300 = Color(0xFFC0D4CB)
val Green400 = Color(0xFF9ABAAB)
val Green500 = Color(0xFF3A7859)
val Green600 = Color(0xFF32674C)

/**
 * In each plain six-step group (Green, Yellow, Orange, Red), the hex values darken as the number
 * rises; for example, Red100 is 0xFFFDE8EB and Red600 is 0xFFD4172A.
 */
val Yellow100 = Color(0xFFFAF4E8)
val Yellow200 = Color(0xFFFAECD4)
val Yellow300 = Color(0xFFFAE5C0)
val Yellow400 = Color(0xFFFAD597)
val Yellow500 = Color(0xFFFBB033)
val Yellow600 = Color(0xFFFBA61A)

val Orange100 = Color(0xFFF9EDEA)
val Orange200 = Color(0xFFF8DFD8)
val Orange300 = Color(0xFFF7D0C5)
val Orange400 = Color(0xFFF4B4A1)
val Orange500 = Color(0xFFEF6D46)
val Orange600 = Color(0xFFED5A2F)

val Red100 = Color(0xFFFDE8EB)
val Red200 = Color(0xFFFAD2D6)
val Red300 = Color(0xFFF8BBC2)
val Red400 = Color(0xFFF38E98)
val Red500 = Color(0xFFE71D32)
val Red600 = Color(0xFFD4172A)

/**
 * Names ending in a form a separate set whose numbers step unevenly (150, 300, 370, 450, 500,
 * 650), so they do not line up step for step with the plain group of the same hue.
 */
val Green150a = Color(0xFFE0F5EF)
val Green300a = Color(0xFFCAF3E6)
val Green370a = Color(0xFFB4F1DC)
val Green450a = Color(0xFF87EDCA)
val Green500a = Color(0xFF19E39C)
val Green650a = Color(0xFF16CC8C)

val Red150a = Color(0xFFF7E8E9)
val Red250a = Color(0xFFF8DADB)
val Red350a = Color(0xFFF9CCCC)
val Red450a = Color(0xFFFAAEAF)
val Red500a = Color(0xFFFF6666)
val Red700a = Color(0xFFFF4D4D)

val Yellow150a = Color(0xFFF5F2E0)
val Yellow300a = Color(0xFFF4EDC7)
val Yellow350a = Color(0xFFF2E8AF)
val Yellow450a = Color(0xFFF0DE7E)
val Yellow500a = Color(0xFFDDBA00)
val Yellow700a = Color(0xFFC3A500)

val Blue150a = Color(0xFFE4EFFA)
val Blue300a = Color(0xFFCDE3F7)
val Blue350a = Color(0xFFB7D7F5)
val Blue450a = Color(0xFF8ABFEF)
val Blue500a = Color(0xFF1982E3)
val Blue700a = Color(0xFF1675CC)

val Gray110a = Color(0xFFF2F3F4)
val Gray130a = Color(0xFFEEEEEF)
val Gray150a = Color(0xFFE9EAEB)
val Gray200a = Color(0xFFE1E1E2)
val Gray220a = Color(0xFFCCCCCC)
val Gray240a = Color(0xFFBFBFBF)

/**
 * This gray run is separate from the Gray...a set above, so near-equal names such as Gray200a and
 * Gray210 belong to different runs.
 */
val Gray50 = Color(0xFFFAFBFC)
val Gray100 = Color(0xFFF6F7F8)
val Gray140 = Color(0xFFEFF2F7)
val Gray160 = Color(0xFFE7EBF1)
val Gray180 = Color(0xFFEBEBEB)
val Gray190 = Color(0xFFE1E5EC)
val Gray210 = Color(0xFFD3D3D3)
val Gray230 = Color(0xFFC4C4C4)
val Gray250 = Color(0xFFBCC4D1)
val Gray260 = Color(0xFFAEAEB2)
val Gray270 = Color(0xFF9EA0A4)
val Gray280 = Color(0xFF919BAB)
val Gray480 = Color(0xFF7C7F8B)
val Gray700 = Color(0xFF3D3D3D)
val Gray800 = Color(0xFF282828)
val Gray970 = Color(0xFF1C1C1C)

/**
 * Navy100 and Navy200 differ in a single hex digit (354153 against 354053), so mixing them up is
 * barely visible.
 */
val Navy100 = Color(0xFF354153)
val Navy200 = Color(0xFF354053)
val Navy300 = Color(0xFF32415A)
val Navy700 = Color(0xFF232B39)
val Indigo800 = Color(0xFF32335A)
