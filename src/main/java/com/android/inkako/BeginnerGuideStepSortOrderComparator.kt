/*
 * Orders beginner guide steps by ascending sortOrder through compareValues, for list sorting.
 */
package com.android.inkako

private class BeginnerGuideStepSortOrderComparator : Comparator<RemoteBeginnerGuideStep> {
    override fun compare(left: RemoteBeginnerGuideStep, right: RemoteBeginnerGuideStep): Int {
        return compareValues(left.sortOrder, right.sortOrder)
    }
}
