/*
 * Stand-in of the kd.bos host platform, not the host itself: runs the operation that a caller
 * registered for an entity and an operation key, bill by bill, and answers which pks succeeded.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationServiceHelper {
    private static final Map<String, Predicate<Object>> OPERATIONS = new HashMap<>();

    public static OperationResult executeOperate(String opKey, String entityName, DynamicObject[] bills, OperateOption option) {
        return executeOperate(opKey, entityName, Arrays.stream(bills).map(DynamicObject::getPkValue).toArray(), option);
    }

    public static OperationResult executeOperate(String opKey, String entityName, Object[] pks, OperateOption option) {
        Predicate<Object> operation = OPERATIONS.get(entityName + "/" + opKey);
        if (operation == null) {
            throw new KDBizException("No operation " + opKey + " on " + entityName);
        }
        List<Object> succeeded = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        for (Object pk : pks) {
            (operation.test(pk) ? succeeded : failed).add(pk);
        }
        return new OperationResult(failed.isEmpty(), succeeded, failed.isEmpty() ? "" : opKey + " failed on " + failed);
    }

    /**
     * The operation answers, for one bill's pk, whether it succeeded.
     */
    public static void register(String entityName, String opKey, Predicate<Object> operation) {
        OPERATIONS.put(entityName + "/" + opKey, operation);
    }
}
