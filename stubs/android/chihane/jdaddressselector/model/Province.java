// Stands in for JDAddressSelector's chihane.jdaddressselector.model.Province: one place of the address picker.
package chihane.jdaddressselector.model;

public class Province {
    public int id;
    public String name;
}
