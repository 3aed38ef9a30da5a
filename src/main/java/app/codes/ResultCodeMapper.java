/*
 * Turns a numeric time-limit result code into a TimeLimitResult through a code table filled once
 * and inverted when the class initializes.
 */
package app.codes;

import app.model.TimeLimitResult;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps the integer time-limit result code to its TimeLimitResult.
 */
public abstract class ResultCodeMapper {

    private static final Map<TimeLimitResult, Integer> codeByResult = new HashMap<>();
    private static final Map<Integer, TimeLimitResult> resultByCode = new HashMap<>();

    static {
        codeByResult.put(TimeLimitResult.OK, 0);
        codeByResult.put(TimeLimitResult.FAIL_REQUEST_TO_LATE, 1);
        codeByResult.put(TimeLimitResult.FAIL_AMOUNT_TO_HIGH, 2);
        for (Map.Entry<TimeLimitResult, Integer> e : codeByResult.entrySet()) {
            resultByCode.put(e.getValue(), e.getKey());
        }
    }

    /**
     * The int is boxed for the lookup; 0 gives OK, 2 gives FAIL_AMOUNT_TO_HIGH, and any other code
     * such as 3 or -1 gives null.
     */
    public static TimeLimitResult fromCode(int code) {
        return resultByCode.get(code);
    }

}
