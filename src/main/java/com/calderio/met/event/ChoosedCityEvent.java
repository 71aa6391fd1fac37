/*
 * Holds one chosen city string, set by the constructor and read through a public field.
 */
package com.calderio.met.event;

public class ChoosedCityEvent {
    public String choosedCity;

    public ChoosedCityEvent(String choosedCity) {
        this.choosedCity = choosedCity;
    }

}
