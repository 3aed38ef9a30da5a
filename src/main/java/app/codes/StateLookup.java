/*
 * Parses module operation names, one of "Init", "Update", "Deinit" or "Query", into
 * ModuleOperation values through a table filled once when the class loads.
 */
package app.codes;

import java.util.HashMap;
import java.util.Map;

// класс нужен для того, чтобы сериализовать/десериализовать ModuleOperation из строки и обратно
public abstract class StateLookup {


    /**
     * Returns null for an unknown name, for a lowercase variant such as "init", or for null, so a
     * caller that needs an operation must check the result.
     */
    public static app.model.ModuleOperation parseState(String str) {
        return stateByName.containsKey(str) ? (app.model.ModuleOperation) stateByName.get(str) : null;
    }

    private static final Map nameByState = new HashMap();
    private static final Map stateByName;

    static {
        nameByState.put(app.model.ModuleOperation.INIT, "Init");
        nameByState.put(app.model.ModuleOperation.UPDATE, "Update");
        nameByState.put(app.model.ModuleOperation.DEINIT, "Deinit");
        nameByState.put(app.model.ModuleOperation.QUERY, "Query");

        stateByName = new HashMap();
        stateByName.put("Init", app.model.ModuleOperation.INIT);
        stateByName.put("Update", app.model.ModuleOperation.UPDATE);
        stateByName.put("Deinit", app.model.ModuleOperation.DEINIT);
        stateByName.put("Query", app.model.ModuleOperation.QUERY);
    }

}
