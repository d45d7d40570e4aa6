/*
 * Lets an object give out the Component2 it holds through a single getter.
 */
package core;

public interface ComponentHolder {
       
    Component2 getComponent();       
}
