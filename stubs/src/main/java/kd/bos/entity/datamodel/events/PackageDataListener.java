// Stand-in for the platform's listener that formats the cells of a grid as they are packaged.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
