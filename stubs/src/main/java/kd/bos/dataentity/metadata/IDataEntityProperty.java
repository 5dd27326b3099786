// Stand-in for the host platform (kd.bos): a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
}
