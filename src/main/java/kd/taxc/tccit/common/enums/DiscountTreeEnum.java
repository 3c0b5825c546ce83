/*
 * Groups discount tree nodes: each constant pairs one parent id with the leaf ids under it, and
 * getparentidByleafid resolves a leaf back to its parent.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;

public enum DiscountTreeEnum {

    /**
     * Each leaf list comes from splitting a comma-separated literal without trimming, so a lookup
     * must match an id exactly. Arrays.asList gives a fixed-size list.
     */
    SD011("1251291455079617536", Arrays.asList("1251293230964685831,1251293230964685824,1251293230964685825,1251293230964685826,1251293230964685827,1251293230964685828,1251293230964685829,1251293230964685830".split(","))),
    SD021("1251293230964685832", Arrays.asList("1251293230964685833,1251293585215624192".split(","))),
    SD012("1251293857509817344", Arrays.asList("1251296669631288320,1251296669631288321,1251296669631288322,1251296669631288323,1251296669631288324,1251296669631288325,1251296669631288326".split(","))),
    SD030("1251311479760632832", Arrays.asList("1251312429200086016,1251313304157066240,1251313304157066241,1251313304157066242,1251313304157066243,1251313304157066244".split(",")));

    private String parentid ;

    private List<String> leafid;

    DiscountTreeEnum(String parentid, List<String> leafid) {
        this.parentid = parentid;
        this.leafid = leafid;
    }
    /**
     * Checks constants in declaration order and returns the first parent whose list contains the
     * id. An id in no list, including a parent id that is not also a leaf, returns null.
     */
    public static String getparentidByleafid(String leafid) {
        for (DiscountTreeEnum rowIndexEnum : values()) {
            if (rowIndexEnum.getLeafid().contains(leafid)) {
                return rowIndexEnum.getParentid();
            }
        }
        return null;
    }

    public String getParentid() {
        return parentid;
    }

    private List<String> getLeafid() {
        return leafid;
    }
}
