package com.ixteza.xengine.core;

import java.util.Comparator;

/**
 * Orders rules by priority, highest first. Rules of equal priority compare as equal, so the stable
 * sort in RuleBase keeps them in document order.
 */
public class RulePriorityComparator implements Comparator {

    public int compare(Object first, Object second) {
        return Integer.compare(((Rule) second).getPriority(), ((Rule) first).getPriority());
    }
}
