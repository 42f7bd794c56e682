/*
 * Reports invalid input found while building or using a transfer plan.
 */
package com.android.inkako.nfc

class MeikaiMifareTransferPlanException(message: String) :
    IllegalArgumentException(message)
