// Stand-in for the host platform: the kind of design metadata to read.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form, Entity
}
