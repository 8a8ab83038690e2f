// Stand-in for the host platform: the channel from the server view to the client (recorded by the stand-in).
package kd.bos.form;

public interface IClientViewProxy {
	void addAction(String action, Object param);

	void invokeControlMethod(String controlKey, String method, Object... args);
}
