/*
 * Plain holder for how an anagram is animated: an int animation type plus named background, font
 * and tile styles.
 */
package com.dalraro.app.data.data;

public class AnimationConfig {

	public int animationType;
	public String backgroundType;
	public String fontName;
	public String tileType;
	
	public AnimationConfig() {
		
	}
	
	public AnimationConfig(int animationType, String backgroundType, String fontName, String tileType) {
		this.animationType = animationType;
		this.backgroundType = backgroundType;
		this.fontName = fontName;
		this.tileType = tileType;
	}
	
}
