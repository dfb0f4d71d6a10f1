package com.altavel.mwdao.reminterface;

/**
 * 后台同步接口
 */

public interface SyncInterface {
}
