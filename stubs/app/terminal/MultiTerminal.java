package app.terminal;

import app.config.Terminal;

/**
 * Placeholder for the online route's backend until the issue that builds the online REST route
 * brings src/main/java/app/terminal/MultiTerminal.java (with MessageRouter and the REST client)
 * into the build and deletes this file. Until then a Terminal configured with online ids and
 * credentials takes the XML route to the payment terminal, like any other.
 */
public class MultiTerminal extends TimTerminalConnection {

    public MultiTerminal(Terminal terminal) {
        super(terminal);
    }
}
