package com.android.inkako.nfc

/**
 * NFC卡片通讯或配置响应异常。
 */
class MeikaiMifareProtocolException(
    message: String
) : IllegalArgumentException(
    message
)
