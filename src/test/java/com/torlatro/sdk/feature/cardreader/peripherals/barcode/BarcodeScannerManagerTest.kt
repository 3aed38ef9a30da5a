/*
 * Checks that BarcodeScannerManager keeps one scanner per id. A second add with an id already
 * present is ignored, which keeps the first instance and the insertion order. The state falls back
 * to the Empty singleton once every id has been removed.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class BarcodeScannerManagerTest {
    /**
     * Each call builds a new object that is already Connected, so two scanners with the same id
     * are distinct instances.
     */
    private fun scanner(id: String) = object : BarcodeScanner {
        override val id = id
        override val state: State<BarcodeScanner.State> = MutableState.create(BarcodeScanner.State.Connected)
    }

    @Test
    fun scannersAreKeptOncePerIdUntilTheLastIsRemoved() {
        val manager = BarcodeScannerManager.create()
        val first = scanner("touch-1")
        manager.action(BarcodeScannerManager.Action.AddBarcodeScanner(first))
        manager.action(BarcodeScannerManager.Action.AddBarcodeScanner(scanner("touch-1")))
        manager.action(BarcodeScannerManager.Action.AddBarcodeScanner(scanner("touch-2")))

        val scanners = (manager.state.value as BarcodeScannerManager.State.HasBarcodeScanners).scanners
        assertEquals(listOf("touch-1", "touch-2"), scanners.map { it.id })
        // assertSame proves that the later duplicate with id touch-1 did not replace the first
        // object.
        assertSame(first, scanners.first())

        manager.action(BarcodeScannerManager.Action.RemoveBarcodeScanner("touch-2"))
        manager.action(BarcodeScannerManager.Action.RemoveBarcodeScanner("touch-1"))
        assertSame(BarcodeScannerManager.State.Empty, manager.state.value)
    }
}
