/*
 * Plain holder for three address strings; toString prints each one quoted, and a null prints as
 * 'null'.
 */
package com.calderio.met.model;

public class AddressModel {
    public String city;
    public String district;
    public String keyAdress;

    @Override
    public String toString() {
        return "AddressModel{" +
                "city='" + city + '\'' +
                ", district='" + district + '\'' +
                ", keyAdress='" + keyAdress + '\'' +
                '}';
    }
}
