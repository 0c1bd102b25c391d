// Stand-in for the shipping client's Address.
package com.shippo.model;

/**
 * No create() here, unlike the shipping client's Address.
 */
public class Address {
    private Object name, company, street1, city, state, zip, country, phone, email, metadata;

    public Object getName() { return name; }
    public Object getCompany() { return company; }
    public Object getStreet1() { return street1; }
    public Object getCity() { return city; }
    public Object getState() { return state; }
    public Object getZip() { return zip; }
    public Object getCountry() { return country; }
    public Object getPhone() { return phone; }
    public Object getEmail() { return email; }
    public Object getMetadata() { return metadata; }

    public void setStreet1(Object street1) { this.street1 = street1; }
    public void setCity(Object city) { this.city = city; }
    public void setState(Object state) { this.state = state; }
    public void setZip(Object zip) { this.zip = zip; }
    public void setCountry(Object country) { this.country = country; }

    @Override
    public String toString() {
        return "Address[name=" + name + ", company=" + company + ", street1=" + street1 + ", city=" + city + ", state=" + state
                + ", zip=" + zip + ", country=" + country + ", phone=" + phone + ", email=" + email + "]";
    }
}
