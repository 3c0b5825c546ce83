// Stand-in for the platform's DomainModelBinder: binds a serializer to a model type (recorded only).
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType type;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType type) { this.type = type; }

    public DomainModelType getType() { return type; }

    public void setWriteInheritFlag(boolean writeInheritFlag) { this.writeInheritFlag = writeInheritFlag; }
}
