// Stand-in for the host platform: called for every cell while a grid packs its data for the client.
package kd.bos.form.control.events;

import kd.bos.form.events.PackageDataEvent;

public interface PackageDataListener {
	void packageData(PackageDataEvent e);
}
