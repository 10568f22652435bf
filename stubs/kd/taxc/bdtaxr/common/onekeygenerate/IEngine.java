// Stand-in for the tax base library's engine interface: clear a period's data, then build it again.
package kd.taxc.bdtaxr.common.onekeygenerate;

public interface IEngine<M> {

    void deleteData(M model);

    void runEngine(M model);
}
