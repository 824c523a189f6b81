// Stands in for JDAddressSelector's chihane.jdaddressselector.model.Street: one place of the address picker.
package chihane.jdaddressselector.model;

public class Street {
    public String name;
}
