/*
 * Provides a companion hook that receives Crone command responses and does nothing with them.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

class CommandDebugger {
    companion object {
        internal fun onCommandResponse(croneCommand: CroneCommand){
            // Intentionally does nothing.
        }
    }
}
