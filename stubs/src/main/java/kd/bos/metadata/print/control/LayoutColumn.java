// Stand-in for the host platform: a column of an old grid (index = column position, width in the base class).
package kd.bos.metadata.print.control;

public class LayoutColumn extends BaseControl<LayoutColumn> {
}
