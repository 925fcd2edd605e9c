package com.cyvidex.iptv.ui

/** 空回调：忽略传入的序号 */
internal val TvUiIndexHandler = fun(index: Int) {}
