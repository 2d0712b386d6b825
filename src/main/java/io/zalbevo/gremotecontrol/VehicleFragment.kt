package io.zalbevo.gremotecontrol

// Lowest version from which rotate commands are flipped.
private const val ROTATE_FLIP_MIN_VERSION = 10
