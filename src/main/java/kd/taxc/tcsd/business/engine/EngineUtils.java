/*
 * Runs a fixed list of engines, created once when the class loads, against one model. Each engine
 * deletes its period data and then regenerates it, ContractVoucherEngine first, then
 * MoneyBookEngine.
 */
package kd.taxc.tcsd.business.engine;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class EngineUtils {
    private static final List<IEngine<EngineModel>> engineTaskList = new ArrayList<>();

    static {
        engineTaskList.add(new ContractVoucherEngine());
        engineTaskList.add(new MoneyBookEngine());

    }

    public static void execute(EngineModel engineModel) {
        for (IEngine<EngineModel> engine : engineTaskList) {
            engine.deleteData(engineModel);
            engine.runEngine(engineModel);
        }
    }
}
