// Stand-in for the host platform: a cell of an old layout grid row (index = column position), holding controls.
package kd.bos.metadata.print.control;

public class LayoutCell extends BaseContainer<LayoutCell> {
}
