/*
 * Property reference that reads slotIndex from a slot record, usable as a record-to-index
 * function.
 */
package com.android.inkako

import com.android.inkako.bluetooth.StandardApplicationSlotRecord

private val slotIndexGetter = StandardApplicationSlotRecord::slotIndex
