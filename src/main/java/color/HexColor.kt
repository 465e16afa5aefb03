package color

/** A validated color as its "#RRGGBB" or "#RRGGBBAA" string. */
data class HexColor(val value: String)
