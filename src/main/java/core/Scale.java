/*
 * Gives the unit enums a common view. Enums meet ordinal through Enum.ordinal.
 */
package core;

public interface Scale {

    double getScale(); 
    
    int ordinal(); 

}
