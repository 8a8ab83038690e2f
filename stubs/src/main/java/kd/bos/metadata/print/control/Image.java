// Stand-in for the host platform: the old image control (bound to a field or an uploaded resource).
package kd.bos.metadata.print.control;

public class Image extends Text {
}
