/*
 * Enumerates the app's five tabs, each paired with its title.
 */
package com.android.inkako

enum class AppTab(val title: String) {
    Home("首页"),
    Creation("创作"),
    Gallery("图册"),
    Feedback("反馈"),
    Profile("我的"),
}
