package com.ralsarix.refactor.device.process;

import java.util.ArrayList;
import java.util.LinkedList;

public class Resampler {

    /**
     * Takes, for each of toSize output samples, the nearest earlier one of the first fromSize
     * input samples.
     */
    public static LinkedList<Integer> simpleResample(LinkedList<Integer> samples, int fromSize, int toSize) {
        ArrayList<Integer> input = new ArrayList<Integer>(samples);
        LinkedList<Integer> result = new LinkedList<Integer>();
        for (int i = 0; i < toSize; i++) {
            result.add(input.get((int) ((long) i * fromSize / toSize)));
        }
        return result;
    }
}
