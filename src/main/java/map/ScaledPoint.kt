package map

data class ScaledPoint(val x: Double, val y: Double)
