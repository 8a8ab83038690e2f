// Stand-in for the host platform: the old label control (fixed text).
package kd.bos.metadata.print.control;

public class Label extends Text {
}
