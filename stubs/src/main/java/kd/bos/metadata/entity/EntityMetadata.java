// Stand-in for the platform's entity metadata: the number of an entity whose design the host reads
// from the form metadata files.
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final String number;

    public EntityMetadata(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
