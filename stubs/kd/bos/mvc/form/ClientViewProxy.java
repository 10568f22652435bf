// Stand-in for the host platform's client proxy: records the control methods a run would send to the browser.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<String> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(key + "." + methodName + Arrays.deepToString(args));
    }

    public List<String> getCalls() {
        return calls;
    }
}
