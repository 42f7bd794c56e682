/*
 * Lists the device command kinds, each with an integer code; the codes run 0 to 14 in declaration
 * order, equal to each constant's ordinal.
 */
package com.android.inkako.nfc

enum class MeikaiMifareCommandType(val code: Int) {
    RANDOM_NUMBER(0),
    SECRET_VERIFY(1),
    CHANGE_CHANNEL(2),
    QUERY_ENCRYPTION(3),
    GET_TOKEN(4),
    CHECK_LINK(5),
    READ_DEVICE_ID(6),
    LOOP_CHECK(7),
    OTA_MODE(8),
    OTA_PREPARE(9),
    SEND_OTA_DATA(10),
    PROJECTION(11),
    PROJECTION_PREPARE(12),
    SEND_IMAGE_DATA(13),
    READ_DEVICE_INFO(14);
}
