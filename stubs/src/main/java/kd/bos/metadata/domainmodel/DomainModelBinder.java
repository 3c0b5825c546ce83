// Stand-in for the platform's DomainModelBinder: binds a serializer to a model type (nothing to
// keep here).
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    public DomainModelBinder(DomainModelType type) {
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }
}
