/*
 * Animates a frame letter by letter along the cycles of its slots. Each letter is raised, moved to
 * its final slot and lowered over three frames, and each letter starts one frame after the one
 * before it.
 */
package com.dalraro.app.data.animation;

import com.dalraro.app.data.data.Anagram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnimationType3 extends Animation {
    protected AnimationType3(Anagram anagram) {
        super(anagram);
    }

    @Override
    protected List<AnimationStep> init(AnimationStep start) {
        List<AnimationStep> res;
        int i;
        int n = start.posX.size();
        List<Integer> animatedElements = new LinkedList<Integer>();
        i = 0;
        // collect the cycles of the permutation
        for (Number x : start.posX) {
            if (x.intValue() != i) {
                int inum = i;
                // Follows letter to slot to letter until the cycle closes; for [1,2,0] this
                // records 0, 1, 2, which is later reversed to 2, 1, 0.
                while (!animatedElements.contains(inum)) {
                    animatedElements.add(inum);
                    inum = start.posX.get(inum).intValue();
                }
            }
            i++;
        }
        // When every letter is already in place, only the final frame is returned, without the
        // start frame.
        if (animatedElements.size() == 0) {
            res = new ArrayList<AnimationStep>();
            res.add(AnimationStep.finalStep(n));
        } else {
            Collections.reverse(animatedElements);
            List<Number> posX = new ArrayList<Number>(start.posX);
            List<Number> posY = new ArrayList<Number>(start.posY);
            res = new ArrayList<AnimationStep>();
            res.add(start);
            // Two extra frames let the last letter finish moving and being lowered; raised letters
            // alternate between -2 and 2.
            for (i = 0; i < animatedElements.size() + 2; i++) {
                int elem;
                if (i < animatedElements.size()) {
                    elem = animatedElements.get(i);
                    posY.set(elem, (i & 1) == 0 ? -2 : 2);
                }
                int previous = i - 1;
                if (previous < animatedElements.size() && previous >= 0) {
                    elem = animatedElements.get(previous);
                    posX.set(elem, elem);
                }
                int beforePrevious = i - 2;
                if (beforePrevious < animatedElements.size() && beforePrevious >= 0) {
                    posY.set(animatedElements.get(beforePrevious), 0);
                }
                res.add(new AnimationStep(new ArrayList<Number>(posX), new ArrayList<Number>(posY)));
            }
        }
        return res;
    }
}
