package app.talteza;

import java.util.ArrayList;
import java.util.List;

import app.xml.ReadyState;
import app.xml.XmlElement;

/**
 * A list of command responses.
 */
public class CommandResponseList extends ReadyState {

    /**
     * Holds CommandResponse2 entries in document order. The getter returns this list itself, so a
     * caller that changes it also changes what toElement writes.
     */
    private final List commandResponses = new ArrayList();


    /**
     * Instantiates a new command response list.
     *
     * @param element the element
     */
    public CommandResponseList(final XmlElement element) {

        // With no CommandResponse children the list is empty, and toElement then writes an empty
        // list element.
        for (XmlElement commandResponse : getElements(element, "talteza:CommandResponse")) {
            commandResponses.add(new CommandResponse2(commandResponse));
        }
    }

    /**
     * Gets the command responses.
     *
     * @return the command responses
     */
    // Properties
    public List<CommandResponse2> getCommandResponses() {
        return commandResponses;
    }

    @Override
    public XmlElement toElement() {
        XmlElement commandResponseList = new XmlElement("talteza:CommandResponseList");

        // The cast assumes every entry is a CommandResponse2. Any other object added through the
        // getter throws ClassCastException here.
        for (CommandResponse2 commandResponse : (List<CommandResponse2>) commandResponses) {
            addElement(commandResponseList, "talteza:CommandResponse", commandResponse);
        }

        return commandResponseList;
    }
}
