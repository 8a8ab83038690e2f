// Stand-in for the host platform: the old layout grid (fixed rows and columns).
package kd.bos.metadata.print.control;

public class LayoutGrid extends BaseGrid {
}
