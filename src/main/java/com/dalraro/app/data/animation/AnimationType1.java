/*
 * Sorts the letters in three moves. It deals them into rows, each an increasing run of their start
 * slots, lifts each row to its own height, slides all letters to their final slots, and then drops
 * them to the baseline. Slots in a row rise with the letter index, so letters sharing a row keep
 * their order from start to end.
 */
package com.dalraro.app.data.animation;

import com.dalraro.app.data.data.Anagram;

import java.util.ArrayList;
import java.util.List;

public class AnimationType1 extends Animation {
    protected AnimationType1(Anagram anagram) {
        super(anagram);
    }

    @Override
    protected List<AnimationStep> init(AnimationStep start) {
        int n = start.posX.size();
        List<Integer> rowByIndex = new ArrayList<Integer>();
        int i;
        for (i = 0; i < n; i++) {
            rowByIndex.add(-1);
        }
        // Each pass greedily takes the unassigned letters whose slots rise left to right; for
        // [2,0,1], row 0 gets letter 0 and row 1 gets letters 1 and 2.
        int unassignedCount = n;
        int rowsCount = 0;
        // each row takes an increasing subsequence of the still unassigned letters
        while (unassignedCount > 0) {
            int last = -1;
            i = 0;
            for (Number elem : start.posX) {
                if (rowByIndex.get(i) == -1 && elem.intValue() > last) {
                    rowByIndex.set(i, rowsCount);
                    last = elem.intValue();
                    unassignedCount--;
                }
                i++;
            }
            rowsCount++;
        }
        List<Number> posY = new ArrayList<Number>();
        for (Integer rowIndex : rowByIndex) {
            posY.add(yFromRowIndex(rowIndex, rowsCount));
        }
        AnimationStep step1 = new AnimationStep(start.posX, posY);
        AnimationStep step3 = AnimationStep.finalStep(n);
        AnimationStep step2 = new AnimationStep(step3.posX, posY);
        List<AnimationStep> ret = new ArrayList<AnimationStep>();
        ret.add(start);
        ret.add(step1);
        ret.add(step2);
        ret.add(step3);
        return ret;
    }

    /**
     * Spreads the rows symmetrically around the baseline: three rows give 0, -2 and 2, and two
     * rows give 1 and -1.
     */
    private Number yFromRowIndex(int index, int count) {
        int odd = count & 1;
        int res = (((index + odd) / 2) * 2) + 1;
        int i = res - odd;
        if ((index & 1) != 0) {
            i = -i;
        }
        return i;
    }
}
