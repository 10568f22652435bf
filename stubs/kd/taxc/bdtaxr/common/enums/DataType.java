// Stand-in for the tax base library's enum of the ways a rule fetches an amount.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    ZJQS("zjqs", "直接取数"),
    JSFLQS("jsflqs", "价税分离取数"),
    CYSLDSQS("cysldsqs", "除以税率倒算数"),
    SEHSHSJ("sehshsj", "含税价还原");

    private final String code;
    private final String name;

    DataType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
