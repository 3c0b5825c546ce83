// Stand-in for the tax base module's ModelVersionEnum: the declaration-report model versions a
// caller tells apart (version 3 keys cells "table_row#table_field", version 2 "table#row#field").
package kd.taxc.bdtaxr.common.enums.tpo;

public enum ModelVersionEnum {
    MODEL2("2"), MODEL3("3");

    private final String version;

    ModelVersionEnum(String version) { this.version = version; }

    public String getVersion() { return version; }
}
