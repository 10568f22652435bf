// Stand-in for the host platform's operation service: runs an operation ("save") on records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            return new OperationResult(false);
        }
        SaveServiceHelper.save(dataEntities);
        return new OperationResult(true);
    }
}
