// Stand-in for the tax base library's enum of the ways a rule fetches an amount.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    JSFLQS("jsflqs"),
    CYSLDSQS("cysldsqs");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
