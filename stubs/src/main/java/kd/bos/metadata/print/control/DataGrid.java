// Stand-in for the host platform: the old data grid (rows repeat over an entry data source).
package kd.bos.metadata.print.control;

public class DataGrid extends BaseGrid {
}
