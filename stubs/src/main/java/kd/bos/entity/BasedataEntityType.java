// Stand-in for the platform's BasedataEntityType: the main type of a base-data entity
// (metadata key "basedata": true, or an entity met only as the target of a reference).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
