/*
 * A marker interface that adds no members to Serializable.
 */
package core;

import java.io.Serializable;

public interface Savable extends Serializable {

}
