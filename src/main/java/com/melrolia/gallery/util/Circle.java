/*
 * Holds a radius and a center point as public mutable floats, so callers can read and write the
 * fields directly or set all three at once.
 */
package com.melrolia.gallery.util;

/**
 * 
 *Description: Circle parameter value
 *
 */
public class Circle {
	public Circle(){}
	
	public Circle(float aRadius, float aCenterX, float aCenterY){
		radius = aRadius;
		centerX = aCenterX;
		centerY = aCenterY;
	}

	/**
	 * A null source gives a circle with radius and center all zero instead of throwing.
	 */
	public Circle(Circle aCircle){
		if(aCircle == null){
			radius = 0;
			centerX = 0;
			centerY = 0;
		}else{
			radius = aCircle.radius;
			centerX = aCircle.centerX;
			centerY = aCircle.centerY;
		}
	}

	public void setRadius(float aRadius){
		radius = aRadius;
	}
	
	public void setCenterX(float aCenterX) {
		this.centerX = aCenterX;
	}

	public void setCenterY(float aCenterY) {
		this.centerY = aCenterY;
	}
	
	public void set(float aRadius, float aCenterX, float aCenterY){
		radius = aRadius;
		centerX = aCenterX;
		centerY = aCenterY;
	}
	
	/**
	 * Unlike the copy constructor, this expects a non-null argument, since it reads its fields
	 * directly.
	 */
	public void set(Circle aCircle){
		radius = aCircle.radius;
		centerX = aCircle.centerX;
		centerY = aCircle.centerY;
	}
	
	public float radius;
	public float centerX;
	public float centerY;
}
