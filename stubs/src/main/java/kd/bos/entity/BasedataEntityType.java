// Stand-in for the host platform: the main entity of a base data form.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
}
