// Stand-in for the host platform: the current developer's ISV (setting kd.isvId).
package kd.bos.isv;

public class ISVService {
	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("kd.isvId", "isv_dev"));
	}
}
