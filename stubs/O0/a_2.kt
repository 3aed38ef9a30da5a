// Stand-in for the payment-flow manager of the touch pinpad's device SDK (proprietary, served by no
// registry). Only the members the pinpad wrapper calls; on a phone that is not the touch hardware it
// is never reached.
package O0

interface a_2 {
    fun getSupportedAccessibilityModes(): IntArray
    fun getSupportedAccessibilityTypesForMode(mode: Int): IntArray
    fun setAccessibilityMode(mode: Int, type: Int)
    fun playInstruction(instructionId: Long, message: String?)
    fun stopPlayingInstruction(instructionId: Long)
    fun lockUi(touchAreas: c_2?)
    fun formatAmountForTts(minorUnits: Long): String
    fun setLedLightsVisibility(visible: Boolean)
    fun setNightMode(mode: Int)
}
