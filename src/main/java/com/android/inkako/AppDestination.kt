/*
 * Enumerates the app's destinations, each with a fixed title string; titles are not unique, so the
 * constant itself identifies a destination.
 */
package com.android.inkako

enum class AppDestination(val title: String) {
    Login("注册/登录"),
    Account("账号中心"),
    ProfileEdit("修改账号资料"),
    CanvasEditor("创作画布"),
    Messages("我的消息"),
    MessageDetail("消息详情"),
    ScoreCenter("积分余额"),
    TaskCenter("任务中心"),
    NfcDevices("NFC 设备"),
    BluetoothDevices("蓝牙设备扫描"),
    NfcApduDebug("NFC APDU 调试"),
    Devices("我的设备"),
    DeviceDetail("设备详情"),
    DeviceApplications("设备多应用"),
    ProjectionPreview("投屏预览"),
    Favorites("我的收藏"),
    MyGallery("我的画册"),
    CloudGallery("云端图册"),
    CastHistory("投屏记录"),
    Feedback("问题反馈"),
    Guide("新手引导"),
    GuideDetail("新手引导详情"),
    OfficialRecommendDetail("官网推荐"),
    GalleryDetail("图册详情"),
    /**
     * Shares its title with CloudGallery, so a title cannot be mapped back to one destination.
     */
    CloudGalleryDetail("云端图册"),
    LocalAlbumDetail("本地图册"),
    Settings("设置"),
    LanguageSettings("语言设置"),
    /**
     * Shares its title with Developer; only the constant tells the two apart.
     */
    DeveloperPassword("开发者模式"),
    Developer("开发者模式"),
    UserAgreement("用户协议"),
    PrivacyPolicy("隐私政策"),
    About("关于 Inkako"),
}
