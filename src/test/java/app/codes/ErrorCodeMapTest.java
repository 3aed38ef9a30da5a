/*
 * Checks that ErrorCodeMap.fromCode maps known result codes such as 0, 50 and 845 to their
 * ErrorCode, and returns null for 55 and 846, which have none.
 */
package app.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.ErrorCode;
import org.junit.Test;

public class ErrorCodeMapTest {

    @Test
    public void terminalResultCodesGiveTheirErrorCodeAndGapsGiveNone() {
        assertEquals(ErrorCode.OK, ErrorCodeMap.fromCode(0));
        assertEquals(ErrorCode.API_CANCEL_ECR, ErrorCodeMap.fromCode(50));
        assertEquals(ErrorCode.VALUE_OUT_OF_RANGE_IN_THIS_CONTEXT, ErrorCodeMap.fromCode(845));
        assertNull(ErrorCodeMap.fromCode(55));
        assertNull(ErrorCodeMap.fromCode(846));
    }
}
