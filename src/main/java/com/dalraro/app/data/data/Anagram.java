/*
 * Plain holder for an anagram's two strings and its animation settings; neither constructor sets
 * id, which stays null.
 */
package com.dalraro.app.data.data;

public class Anagram {

	public String id;
	public String string1;
	public String string2;
	public AnimationConfig animationConfig;
	
	public Anagram() {
		
	}
	
	public Anagram(String string1, String string2, AnimationConfig animationConfig) {
		this.string1 = string1;
		this.string2 = string2;
		this.animationConfig = animationConfig;
	}
	
}
