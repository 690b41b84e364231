/*
 * Walks every misplaced letter one slot per frame toward its final slot, raising letters that move
 * right and lowering those that move left, until all of them rest in place on the baseline.
 */
package com.dalraro.app.data.animation;

import com.dalraro.app.data.data.Anagram;

import java.util.ArrayList;
import java.util.List;

public class AnimationType2 extends Animation {
    protected AnimationType2(Anagram anagram) {
        super(anagram);
    }

    @Override
    protected List<AnimationStep> init(AnimationStep start) {
        List<AnimationStep> res = new ArrayList<AnimationStep>();
        res.add(start);
        int n = start.posX.size();
        List<Number> posX = new ArrayList<Number>(start.posX);
        List<Number> posY = new ArrayList<Number>();
        int i = 0;
        boolean finish = true;
        for (Number elem : start.posX) {
            int y = 0;
            // A slot left of its final index means the letter moves right, shown at +2; a slot
            // right of it means the letter moves left, at -2.
            if (elem.intValue() < i) {
                y = 2;
                finish = false;
            } else if (elem.intValue() > i) {
                y = -2;
                finish = false;
            }
            posY.add(y);
            i++;
        }
        res.add(new AnimationStep(new ArrayList<Number>(posX), new ArrayList<Number>(posY)));
        // move each misplaced letter one position per step until all are in place
        while (!finish) {
            finish = true;
            for (i = 0; i < n; i++) {
                int y = posY.get(i).intValue();
                int x = posX.get(i).intValue();
                if (x == i) {
                    y = 0;
                } else {
                    finish = false;
                    // An offset of ±4 marks a letter still travelling after this move, ±2 one that
                    // just arrived, and on the next pass it drops to 0; the loop stops after a
                    // pass that finds every letter already in place.
                    if (y > 0) {
                        x++;
                        if (x == i) {
                            y = 2;
                        } else {
                            y = 4;
                        }
                    } else {
                        x--;
                        if (x == i) {
                            y = -2;
                        } else {
                            y = -4;
                        }
                    }
                }
                posX.set(i, x);
                posY.set(i, y);
            }

            // Copies the lists so the next pass does not change frames already stored.
            res.add(new AnimationStep(new ArrayList<Number>(posX), new ArrayList<Number>(posY)));
        }
        return res;
    }
}
