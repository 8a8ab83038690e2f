// Stand-in for the host platform: environment type (setting kd.deploying).
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
	public static boolean isDeploying() {
		return Boolean.parseBoolean(System.getProperty("kd.deploying", "false"));
	}
}
