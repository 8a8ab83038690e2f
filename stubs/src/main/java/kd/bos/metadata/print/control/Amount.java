// Stand-in for the host platform: the old amount control (a money field printed as amount text).
package kd.bos.metadata.print.control;

public class Amount extends Text {
}
