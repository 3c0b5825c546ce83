// Stand-in for the platform's DomainModelType: the kind of metadata model a serializer binds to.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    /**
     * name and reload are ignored here and every call gives a new, empty object, unlike the
     * platform, which returns the model type registered under that name.
     */
    public static DomainModelType getDomainModelType(String name, boolean reload) {
        return new DomainModelType();
    }
}
