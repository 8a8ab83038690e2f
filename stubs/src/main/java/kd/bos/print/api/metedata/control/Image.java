// Stand-in for the host platform: an image control (bindType "upload": bindField is a resource id).
package kd.bos.print.api.metedata.control;

public class Image extends BaseDsControl {
}
