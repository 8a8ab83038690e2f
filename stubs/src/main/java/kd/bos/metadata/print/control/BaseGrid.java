// Stand-in for the host platform: an old template grid; its children are rows and columns.
package kd.bos.metadata.print.control;

public abstract class BaseGrid extends BaseContainer<BaseGrid> {
}
