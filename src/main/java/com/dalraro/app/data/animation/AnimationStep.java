/*
 * Stores one frame of a word rearrangement, where posX[i] is the horizontal slot of letter i and
 * posY[i] its vertical offset. fromStrings builds a start frame, and dissect cuts a frame into
 * blocks that each rearrange only their own slots. combiningParts rejoins such blocks by shifting
 * their slots back, and finalStep gives the frame where each letter i rests at slot i on the
 * baseline.
 */
package com.dalraro.app.data.animation;

import java.util.ArrayList;
import java.util.List;

public class AnimationStep {
    public int wave;
    public List<Number> posX;
    public List<Number> posY;
    public double extraTime;

    public AnimationStep(List<Number> x, List<Number> y) {
        this.wave = 0;
        this.posX = x;
        this.posY = y;
        this.extraTime = 0.0d;
    }

    /** Splits the permutation into independent parts that each map onto their own range. */
    public List<AnimationStep> dissect() {
        List<AnimationStep> res = new ArrayList<AnimationStep>();
        int start = 0;
        int max = 0;
        int pos = 0;
        for (Number cur : this.posX) {
            max = Math.max(max, cur.intValue());
            int nextPos = pos + 1;
            // A block closes once the largest slot seen so far equals the current index, so that
            // prefix fills exactly its own slots; for posX [1,0,2] this yields [1,0] and then [0].
            if (max == pos) {
                int i;
                List<Number> partX = new ArrayList<Number>();
                for (i = start; i < nextPos; i++) {
                    Number num = this.posX.get(i);
                    partX.add(num.intValue() - start);
                }
                // The posY of a part is a subList view over this frame's list, not a copy.
                res.add(new AnimationStep(partX, this.posY.subList(start, nextPos)));
                start = i;
            }
            pos = nextPos;
        }
        return res;
    }

    public static AnimationStep fromStrings(String from, String to) {
        int n = from.length();
        if (to.length() != n) {
            return null;
        }
        List<Number> posX = new ArrayList<Number>();
        List<Number> posY = new ArrayList<Number>();
        StringBuilder to1 = new StringBuilder(to);
        for (int i = 0; i < n; i++) {
            // indexOf returns the first unused match, so repeated letters pair up left to right;
            // for example, from "ab" and to "ba" give posX [1,0], and the '*' marks each match as
            // used.
            int loc = to1.indexOf(from.substring(i, i + 1), 0);
            if (loc == -1) {
                return null;
            }
            posX.add(loc);
            posY.add(0);
            // mark the matched letter as used
            to1.setCharAt(loc, '*');
        }
        return new AnimationStep(posX, posY);
    }

    public static AnimationStep combiningParts(List<AnimationStep> parts) {
        List<Number> posX = new ArrayList<Number>();
        List<Number> posY = new ArrayList<Number>();
        int start = 0;
        for (AnimationStep part : parts) {
            for (Number num : part.posX) {
                posX.add(num.intValue() + start);
            }
            posY.addAll(part.posY);
            start = posX.size();
        }
        return new AnimationStep(posX, posY);
    }

    public static AnimationStep finalStep(int length) {
        List<Number> posX = new ArrayList<Number>();
        List<Number> posY = new ArrayList<Number>();
        for (int i = 0; i < length; i++) {
            posX.add(i);
            posY.add(0);
        }
        return new AnimationStep(posX, posY);
    }
}
