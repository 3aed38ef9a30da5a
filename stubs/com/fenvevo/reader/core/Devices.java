package com.fenvevo.reader.core;

import com.fenvevo.reader.core.printer.DisconnectedState;
import com.fenvevo.reader.core.printer.SoloPrinterListener;
import com.fenvevo.reader.core.printer.SoloPrinterResult;
import com.fenvevo.reader.core.transport.Transport;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the card-reader core library (not in this repository, served by no registry): the card
 * readers a transport reaches. Requests go to the transport as text commands; the reader's own
 * protocol is not known here. No reader can be reached on this machine (the transports report a
 * fatal error), so a device stays unconnected and a printer request is answered from that; the
 * answers of a connected reader would come through its transport.
 */
public final class Devices {

    private Devices() {
    }

    /** A card reader on a transport; the owner of the transport tells it when the link is up. */
    public abstract static class CardReader {

        private final Transport transport;

        private volatile boolean connected;

        protected CardReader(Transport transport) {
            this.transport = transport;
        }

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        public void disconnect() {
            connected = false;
        }

        protected void send(String command) {
            transport.send(command.getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** A reader of the PIN+ family (Air, Solo, ...): its device info and the printer it carries. */
    public static class PinPlusReaderDevice extends CardReader {

        public PinPlusReaderDevice(Transport transport) {
            super(transport);
        }

        public void requestDeviceInfo() {
            send("GET_DEVICE_INFO");
        }

        /** Asks the reader for its printer's state; the listener hears the answer. */
        public void setSoloPrinterListener(SoloPrinterListener listener) {
            if (!isConnected()) {
                listener.onSoloPrinterResult(new SoloPrinterResult.Failure(DisconnectedState.CARD_READER_UNAVAILABLE, null));
                return;
            }
            send("GET_PRINTER_STATUS");
        }

        /** Sends a receipt to the reader's printer; the listener hears how the print ended. */
        public void printWithSoloPrinter(byte[] receiptData, SoloPrinterListener listener) {
            if (!isConnected()) {
                listener.onSoloPrinterResult(new SoloPrinterResult.Failure(DisconnectedState.CARD_READER_UNAVAILABLE, null));
                return;
            }
            send("PRINT:" + new String(receiptData, StandardCharsets.ISO_8859_1));
        }
    }
}
