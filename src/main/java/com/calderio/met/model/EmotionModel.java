/*
 * Holds an emotion's name and an Integer resource; the empty constructor leaves both null.
 */
package com.calderio.met.model;

public class EmotionModel {
	public String name;
	public Integer resource;

	public EmotionModel() {
	}

	public EmotionModel(String name, int resource) {
		this.name = name;
		this.resource = resource;
	}

}
