// Stands in for JDAddressSelector's chihane.jdaddressselector.model.County: one place of the address picker.
package chihane.jdaddressselector.model;

public class County {
    public int id;
    public int city_id;
    public String name;
}
