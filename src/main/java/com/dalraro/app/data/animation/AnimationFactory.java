/*
 * Maps the integer animationType in an Anagram's animationConfig to one of four Animation
 * subclasses, handing each the Anagram, through a single lazily created factory.
 */
package com.dalraro.app.data.animation;

import com.dalraro.app.data.data.Anagram;

public class AnimationFactory {
    private static AnimationFactory instance;
    private static final Object mutex = new Object();

    public static AnimationFactory getInstance() {
        if (instance == null) {
            synchronized (mutex) {
                // Rechecking under the mutex stops a thread that waited for the lock from
                // replacing an instance another thread already made.
                if (instance == null) instance = new AnimationFactory();
            }
        }
        return instance;
    }

    private AnimationFactory() {
    }

    public Animation getAnimation(Anagram anagram) {
        Animation ret;
        switch (anagram.animationConfig.animationType) {
            case 0:
                ret = new AnimationType0(anagram);
                break;
            case 1:
                ret = new AnimationType1(anagram);
                break;
            case 2:
                ret = new AnimationType2(anagram);
                break;
            case 3:
                ret = new AnimationType3(anagram);
                break;
            // Any other type value falls back to the type 0 animation.
            default:
                ret = new AnimationType0(anagram);
                break;
        }
        return ret;
    }
}
