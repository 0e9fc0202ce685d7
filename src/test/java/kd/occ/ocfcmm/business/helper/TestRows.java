package kd.occ.ocfcmm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rows for the host stand-in, and a check of a decimal's value whatever its scale.
 */
final class TestRows {

    static DynamicObject row(String entityName, Object id, Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(entityName);
        row.set("id", id);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }

    static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }
}
