// Stand-in for the platform's entity type of base data: the type of entities whose metadata is of type "basedata".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
