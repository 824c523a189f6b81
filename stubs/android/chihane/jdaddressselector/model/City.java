// Stands in for JDAddressSelector's chihane.jdaddressselector.model.City: one place of the address picker.
package chihane.jdaddressselector.model;

public class City {
    public int id;
    public int province_id;
    public String name;
}
