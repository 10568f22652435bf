// Stand-in for the host platform's client proxy: control methods sent to the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
