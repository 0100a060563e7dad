package unnamed

/**
 * Marker symbol for an undefined state.
 */
val UNDEFINED = Symbol("UNDEFINED")
