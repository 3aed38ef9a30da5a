package com.torlatro.sdk.feature.cardreader.readers.core.extensions

internal class Build: android.os.Build() {
    companion object {
        /**
         * True only when the device model string is exactly "Torlatro Terminal", case included.
         */
        fun isTorlatroTerminal(): Boolean = android.os.Build.MODEL == "Torlatro Terminal"
    }
}
