/*
 * Animates a frame into the identity frame by divide and conquer: init splits the start frame into
 * independent blocks, animates each through animationImp and zips their frames together.
 * animationImp chooses a split L and moves letters 0..L-1 into slots 0..L-1 and the rest into the
 * slots above. Each group keeps its current left-to-right order. It then calls init again on that
 * result, so the two methods recurse until each block holds one letter.
 */
package com.dalraro.app.data.animation;

import android.util.Pair;

import com.dalraro.app.data.data.Anagram;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnimationType0 extends Animation {
    protected AnimationType0(Anagram anagram) {
        super(anagram);
    }

    @Override
    protected List<AnimationStep> init(AnimationStep start) {
        List<AnimationStep> fromParts = start.dissect();
        List<List<AnimationStep>> partAnimations = new ArrayList<List<AnimationStep>>();
        int animationLength = 0;
        for (AnimationStep part : fromParts) {
            List<AnimationStep> partAnimation = animationImp(part);
            partAnimations.add(partAnimation);
            animationLength = Math.max(animationLength, partAnimation.size());
        }
        List<AnimationStep> res = new ArrayList<AnimationStep>();
        res.add(start);
        // Blocks whose animation is shorter repeat their last frame, so every combined frame still
        // covers all letters.
        for (int stepIndex = 0; stepIndex < animationLength; stepIndex++) {
            List<AnimationStep> partSteps = new ArrayList<AnimationStep>();
            for (List<AnimationStep> partAnimation : partAnimations) {
                AnimationStep partStep;
                if (stepIndex < partAnimation.size()) {
                    partStep = partAnimation.get(stepIndex);
                } else {
                    partStep = partAnimation.get(partAnimation.size() - 1);
                }
                partSteps.add(partStep);
            }
            AnimationStep step = AnimationStep.combiningParts(partSteps);
            res.add(step);
        }
        return res;
    }

    private List<AnimationStep> animationImp(AnimationStep fromStep) {
        List<Number> permutation = fromStep.posX;
        int n = permutation.size();
        List<AnimationStep> res;
        if (n == 1) {
            res = new ArrayList<AnimationStep>();
            res.add(AnimationStep.finalStep(1));
        } else {
            // Entry i of the vector counts the earlier slots that are larger than posX[i], and the
            // pair's second value is their total, which is every inversion in the block.
            Pair<List<Number>, Integer> pair = inversionVector(permutation);
            List<Number> invVector = pair.first;
            int inversionsOnRightSide = pair.second;
            int optimalInversions = inversionsOnRightSide;
            int optimalInversionsSum = inversionsOnRightSide;
            int optimalLeftSide = 0;
            int inversionsOnLeftSide = 0;
            // find the split point that balances the inversions on both sides
            Iterator<Number> it = permutation.iterator();
            int i = 0;
            while (it.hasNext()) {
                Number elem = it.next();
                Number vi = invVector.get(i);
                inversionsOnLeftSide += vi.intValue();
                // Letter i has elem - (i - vi) later slots that are smaller than its own; those
                // pairs leave the right side when it joins the left.
                inversionsOnRightSide -= (vi.intValue() + elem.intValue()) - i;
                int inversions = Math.max(inversionsOnLeftSide, inversionsOnRightSide);
                int inversionsSum = inversionsOnLeftSide + inversionsOnRightSide;
                // Keeps the split with the fewest inversions on the busier side, with ties going
                // to the lower total; for [1,2,0] this picks L=2, with both sides at 0.
                if (optimalInversions > inversions || (optimalInversions == inversions && optimalInversionsSum > inversionsSum)) {
                    optimalInversions = inversions;
                    optimalInversionsSum = inversionsSum;
                    optimalLeftSide = i + 1;
                }
                i++;
            }
            List<Number> posX = new ArrayList<Number>();
            List<Number> posY = new ArrayList<Number>();
            i = 0;
            for (Number elem : permutation) {
                // A left letter takes its rank among the left slots, and a right letter takes L
                // plus the count of right slots below its own; for [1,2,0] and L=2 the new slots
                // are [0,1,2]. Left letters get offset -1, right ones +1, and unmoved ones 0.
                int newPos = countElements(permutation, optimalLeftSide, elem.intValue());
                int d = 1;
                if (i < optimalLeftSide) {
                    d = -1;
                } else {
                    newPos = (elem.intValue() + optimalLeftSide) - newPos;
                }
                if (newPos == elem.intValue()) {
                    d = 0;
                }
                posX.add(newPos);
                posY.add(d);
                i++;
            }
            // Flips every offset when they point against the previous frame's offsets, or at
            // random when the dot product is zero, so letters tend to stay on their earlier side.
            int dot = dotProduct(fromStep.posY, posY);
            if (dot < 0 || (dot == 0 && Math.random() > 0.5d)) {
                negate(posY);
            }
            // letters that do not move keep their previous vertical offset
            i = 0;
            it = permutation.iterator();
            while (it.hasNext()) {
                Number elem = it.next();
                Number x = posX.get(i);
                if (x.intValue() == elem.intValue()) {
                    posY.set(i, fromStep.posY.get(i));
                }
                i++;
            }
            // step1 lifts the letters at their old slots and step2 slides them to the new slots;
            // init then restarts from step2 and lists it once more as its first frame.
            AnimationStep step1 = new AnimationStep(permutation, posY);
            AnimationStep step2 = new AnimationStep(posX, posY);
            res = new ArrayList<AnimationStep>();
            res.add(step1);
            res.add(step2);
            res.addAll(init(step2));
        }
        return res;
    }

    private Pair<List<Number>, Integer> inversionVector(List<Number> permutation) {
        List<Number> res = new ArrayList<Number>();
        int i = 0;
        int totalInversions = 0;
        for (Number num : permutation) {
            int inv = i - countElements(permutation, i, num.intValue());
            res.add(inv);
            totalInversions += inv;
            i++;
        }
        return new Pair<>(res, totalInversions);
    }

    /**
     * Counts how many of the first beforePosition entries are below smallerThan, giving 1 for
     * ([2,0,1], 2, 1); a beforePosition of 0 yields 0.
     */
    private int countElements(List<Number> arr, int beforePosition, int smallerThan) {
        int res = 0;
        for (Number elem : arr) {
            int i = beforePosition - 1;
            if (beforePosition != 0) {
                if (elem.intValue() < smallerThan) {
                    res++;
                }
                beforePosition = i;
            } else {
                beforePosition = i;
                return res;
            }
        }
        return res;
    }

    /**
     * Walks arr1 and reads arr2 at the same index, so arr2 must be at least as long as arr1.
     */
    private int dotProduct(List<Number> arr1, List<Number> arr2) {
        int res = 0;
        int i = 0;
        for (Number num : arr1) {
            res += num.intValue() * arr2.get(i).intValue();
            i++;
        }
        return res;
    }

    private void negate(List<Number> arr) {
        for (int i = 0; i < arr.size(); i++) {
            arr.set(i, -arr.get(i).intValue());
        }
    }
}
