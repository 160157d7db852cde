// Stand-in for the platform's listener of cells an entry grid packs for display.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
