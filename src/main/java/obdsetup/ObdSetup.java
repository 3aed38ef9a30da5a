/*
 * Runs the adapter setup commands one after another over the streams of AppUtils.bluetoothSocket,
 * then stores new command objects in AppUtils fields. Echo and line feeds are turned off before
 * the rest, so later replies come back without the echoed command or extra lines. If any setup
 * command throws, the exception propagates and no AppUtils command field is replaced, because
 * those assignments come last.
 */
package obdsetup;

import com.altavo.AppUtils;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.protocol.EchoOffCommand;
import com.github.pires.obd.commands.protocol.HeadersOffCommand;
import com.github.pires.obd.commands.protocol.LineFeedOffCommand;
import com.github.pires.obd.commands.protocol.SelectProtocolCommand;
import com.github.pires.obd.commands.protocol.TimeoutCommand;
import com.github.pires.obd.enums.ObdProtocols;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets the OBD adapter on AppUtils.bluetoothSocket up, as after a reset: no echo, no line feeds,
 * a short timeout, no headers, the protocol the adapter finds. Then it makes the commands that the
 * meter and the login run on it: speed, RPM, the distance the car has counted, and the VIN.
 */
public final class ObdSetup {

    private ObdSetup() {
    }

    /**
     * AppUtils.bluetoothSocket must be set before this call; when it is null, a
     * NullPointerException is thrown before any command is sent.
     */
    public static void initialize() throws IOException, InterruptedException {
        InputStream in = AppUtils.bluetoothSocket.getInputStream();
        OutputStream out = AppUtils.bluetoothSocket.getOutputStream();
        new EchoOffCommand().run(in, out);
        new LineFeedOffCommand().run(in, out);
        // 125 × 4 ms: the adapter waits half a second for the car's answer
        new TimeoutCommand(125).run(in, out);
        // With headers off, replies carry only the data bytes, without the sender's header.
        new HeadersOffCommand().run(in, out);
        new SelectProtocolCommand(ObdProtocols.AUTO).run(in, out);
        AppUtils.bluetoothService = new SpeedCommand();
        AppUtils.obdHandler = new RPMCommand();
        AppUtils.connectedThread = new DistanceSinceCCCommand();
        AppUtils.obdInitCommand = new EchoOffCommand();
        AppUtils.obdVinCommand = new VinCommand();
    }
}
